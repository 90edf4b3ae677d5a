/*
 * Mutable model for a chat message kept in Firebase Realtime Database, carrying text, media URL,
 * type codes and a timestamp.
 */
package com.elbebex.driver.responsemodel

import com.google.firebase.database.PropertyName

/**
 * Every property has a default, so Kotlin emits a no-argument constructor, which Firebase needs to
 * build instances.
 */
data class ChatData(
    @PropertyName("msg")
    var msg: String? = null,
    @PropertyName("id")
    var id: String? = null,
    @PropertyName("type")
    var type: String? = null,
    @PropertyName("url")
    var url: String? = null,
    @PropertyName("media_type")
    var media_type: String? = null,
    @PropertyName("timestamp")
    var timestamp: Long? = null,
    var key: String? = null,
    var showProgress: Int = 0,
    @PropertyName("message_type")
    var message_type: Int = 0
)
