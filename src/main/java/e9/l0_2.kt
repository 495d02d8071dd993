package e9

import com.google.android.gms.tasks.TaskCompletionSource

/**
 * A bind request of Firebase messaging's in-app service connection: [b] completes once the
 * request has been handled.
 */
class l0_2(@JvmField val b: TaskCompletionSource<Void?>)
