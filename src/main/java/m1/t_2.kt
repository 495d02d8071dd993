package m1

typealias t_2 = androidx.fragment.app.FragmentActivity
