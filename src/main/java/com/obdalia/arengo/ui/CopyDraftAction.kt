/*
 * Wraps the model's copyDraft call as a no-argument function value.
 */
package com.obdalia.arengo.ui

internal class CopyDraftAction(private val model: MemoryModel) : () -> Unit { override fun invoke() = model.copyDraft() }
