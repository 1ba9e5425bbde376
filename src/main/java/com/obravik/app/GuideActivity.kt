/*
 * Shows the guide text on the same one-text screen as About.
 */
package com.obravik.app

class GuideActivity : AboutActivity(R.string.guide_text)
