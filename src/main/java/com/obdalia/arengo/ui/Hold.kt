/*
 * Three hold states, with None first so its ordinal is zero.
 */
package com.obdalia.arengo.ui

enum class Hold { None, Conflict, Missing }
