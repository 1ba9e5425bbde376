/*
 * Process-wide holder for the selected ringtone URI; reading it before assignment throws.
 */
package com.obravik

import android.net.Uri

object GlobalData {

    lateinit var ringtone: Uri
    
}
