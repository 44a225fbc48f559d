/*
 * Turns a PickerMediaParameter into the intent extras that PickerMediaActivity reads, and turns
 * that activity's result back into a PickerMediaResutl.
 */
package com.zenreria.pickmedialib

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** Starts [PickerMediaActivity]; the result says whether the user confirmed and what was checked. */
class PickerMediaContract : ActivityResultContract<PickerMediaParameter, PickerMediaResutl>() {

    /**
     * All four extras are always put, so the activity never falls back to its defaults of 0.
     */
    override fun createIntent(context: Context, input: PickerMediaParameter): Intent =
        Intent(context, PickerMediaActivity::class.java)
            .putExtra(PickerMediaActivity.TYPE, input.type)
            .putExtra(PickerMediaActivity.MIN, input.min)
            .putExtra(PickerMediaActivity.MAX, input.max)
            .putParcelableArrayListExtra(PickerMediaActivity.DATA, input.data)

    /**
     * Backing out leaves the result CANCELED with no intent, so data is null and the flag false.
     * Only a confirmed pick that carries a list sets the flag true.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): PickerMediaResutl {
        val data = intent?.getParcelableArrayListExtra<MediaModel>(PickerMediaActivity.DATA)
        return PickerMediaResutl(resultCode == Activity.RESULT_OK && data != null, data)
    }
}
