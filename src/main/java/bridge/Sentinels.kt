package bridge

/** Common base of the push configuration results sent to the page. */
abstract class Sentinels
