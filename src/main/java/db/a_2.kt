package db

/** The app's name for kotlinx.coroutines' BufferOverflow. */
typealias a_2 = kotlinx.coroutines.channels.BufferOverflow
