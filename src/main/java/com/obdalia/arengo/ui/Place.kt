/*
 * Enumerates the four places: Memory, Chats, Connect and About.
 */
package com.obdalia.arengo.ui

enum class Place { Memory, Chats, Connect, About }
