/*
 * Holds a value; each assignment is pushed to a BehaviorSubject, which replays the latest value to
 * new subscribers.
 */
package com.elbebex.driver.utils

import io.reactivex.subjects.BehaviorSubject

class Variable<T : Any>(val defaultValue: T) {
    val observable: BehaviorSubject<T> = BehaviorSubject.createDefault(defaultValue)
    var value: T = defaultValue
        set(value) {
            field = value
            observable.onNext(value)
        }
}
