/*
 * Wraps single Android framework and Material Components members as top-level functions, such as
 * building a resources loader, reading insets and autofill ids, setting shadow colors and focus
 * highlight, and forwarding autofill structure requests. Each function delegates to its argument
 * or a constructor and holds no state, so they can be called in any order. The suppression lets
 * the file name members and nested types that visibility rules would otherwise reject.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")

package kotlin.io.path

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import android.view.inspector.InspectionCompanion
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import java.nio.file.FileSystemException

fun newResourcesLoader(): ResourcesLoader = ResourcesLoader()
fun getRootWindowInsets(layout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets = layout.rootWindowInsets
fun getAutofillId(layout: TextInputLayout): AutofillId = layout.autofillId
fun newUninitializedPropertyMapException() = InspectionCompanion.UninitializedPropertyMapException()
/**
 * The nullable path goes straight into the exception's file field.
 */
fun newFileSystemException(file: String?) = FileSystemException(file)

// Intentionally empty.
fun noOp() {
}

fun setOutlineAmbientShadowColor(bar: BottomAppBar, color: Int) {
    bar.outlineAmbientShadowColor = color
}

fun setDefaultFocusHighlightEnabled(view: NavigationBarItemView, enabled: Boolean) {
    view.defaultFocusHighlightEnabled = enabled
}

fun onProvideAutofillStructure(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
    // Flags pass through unchanged, so the layout's own override decides what the structure
    // receives.
    layout.onProvideAutofillStructure(structure, flags)
}

// Intentionally empty.
fun noOpTwo() {
}

fun setOutlineSpotShadowColor(bar: BottomAppBar, color: Int) {
    bar.outlineSpotShadowColor = color
}

/**
 * This is the virtual-structure counterpart of the forwarding above, with the same untouched
 * flags.
 */
fun onProvideAutofillVirtualStructure(layout: TextInputLayout, structure: ViewStructure, flags: Int) {
    layout.onProvideAutofillVirtualStructure(structure, flags)
}
