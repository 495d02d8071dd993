package config

/** Supplies the scheduler's configuration. */
interface ConfigProvider
