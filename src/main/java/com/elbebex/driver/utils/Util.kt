/*
 * Kotlin extensions that turn empty values into null or skip them, plus fragment helpers that
 * begin a transaction, let a lambda build it and commit it. addFragment and replaceFragment each
 * have two overloads told apart by parameter order; only addFragment(fragment, frameId) adds to
 * the back stack.
 */
package com.elbebex.driver.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * Null and "" both give null, so callers need one check; whitespace-only strings are kept.
 */
fun String?.emptyToNull(): String? {
    return if (this == null || this.isEmpty()) {
        null
    } else this
}

inline fun <T : Collection<E>, E> T?.withNotNullNorEmpty(func: T.() -> Unit) {
    if (this != null && !this.isEmpty())
        func.invoke(this)
}

inline fun <T : Collection<E>, E> T?.whenNotNullNorEmpty(func: T.() -> Unit) {
    if (this != null && !this.isEmpty())
        func.invoke(this)
}

/**
 * The lambda must return the transaction, because its result is what gets committed; commit()
 * throws if the activity state is already saved.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().commit()
}

inline fun FragmentManager.doTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().commit()
}

fun AppCompatActivity.addFragment(frameId: Int, fragment: Fragment) {
    supportFragmentManager.inTransaction { add(frameId, fragment) }
}

fun AppCompatActivity.replaceFragment(frameId: Int, fragment: Fragment) {
    supportFragmentManager.inTransaction { replace(frameId, fragment) }
}

fun AppCompatActivity.removeFragment(fragment: Fragment) {
    supportFragmentManager.inTransaction { remove(fragment) }
}

fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int) {

    supportFragmentManager.doTransaction {
        add(frameId, fragment)
        // With a null name, Back pops this add and removes the fragment.
        addToBackStack(null)
    }
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int) {

    supportFragmentManager.doTransaction {
        replace(frameId, fragment)
    }
}

/**
 * The extension replaceFragment(fragment, frameId) compiles to the same JVM signature, so this
 * wrapper needs its own JVM name.
 */
@JvmName("replaceFragmentIn")
fun replaceFragment(activity: AppCompatActivity, fragment: Fragment, frameId: Int) =
    activity.replaceFragment(fragment, frameId)
