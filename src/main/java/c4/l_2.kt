package c4

typealias l_2<T> = io.reactivex.rxjava3.core.Observable<T>
