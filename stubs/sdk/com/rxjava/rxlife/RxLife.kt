// Stand-in for RxLife (com.rxjava.rxlife, RxJava 3 flavour), not served by any registry.
// life(owner) subscribes and disposes the subscription when the LifecycleOwner reaches ON_DESTROY.
package com.rxjava.rxlife

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

fun <T : Any> Observable<T>.life(owner: LifecycleOwner): ObservableLife<T> = ObservableLife(this, owner)

class ObservableLife<T : Any>(private val upstream: Observable<T>, private val owner: LifecycleOwner) {

    fun subscribe(onNext: Consumer<in T>, onError: Consumer<in Throwable>): Disposable {
        val disposable = upstream.subscribe(onNext, onError)
        val bind = Runnable {
            if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                disposable.dispose()
            } else {
                // The observer stays registered after the stream completes or fails and is removed
                // only at ON_DESTROY, whereas RxLife removes it once the stream ends or is
                // disposed.
                owner.lifecycle.addObserver(object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            source.lifecycle.removeObserver(this)
                            disposable.dispose()
                        }
                    }
                })
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) bind.run() else Handler(Looper.getMainLooper()).post(bind)
        return disposable
    }
}
