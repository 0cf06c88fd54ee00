/*
 * Keeps an Android View in a private field and adds no members.
 */
package app.view

import android.view.View
import app.view.a_2

class ViewWrapper(private val view: View) : a_2
