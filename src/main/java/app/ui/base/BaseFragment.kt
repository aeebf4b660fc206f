package app.ui.base

import androidx.fragment.app.Fragment
import org.zenvenix.player.R
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.util.CommonUtil

/**
 * Base of the screens shown in IPSDKPlayerHomeActivity's R.id.container. onFragmentResumed runs on
 * every resume, and onFragmentVisible each time the fragment is back on top of the back stack, so
 * screens re-apply their toolbars there.
 */
open class BaseFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        onFragmentResumed()
    }

    /**
     * Called by the home activity's back-stack listener on the fragment now on top. A fragment
     * whose view is not created yet is skipped, since the screens' toolbar setup reads it.
     */
    fun onShownFromBackStack() {
        if (view != null) onFragmentVisible()
    }

    open fun onFragmentResumed() {}

    /**
     * By default a fragment shown again from the back stack re-applies what it applies on resume.
     */
    open fun onFragmentVisible() {
        onFragmentResumed()
    }

    /**
     * Shows the message in an OK dialog. A null message shows the generic error text; a detached
     * fragment shows nothing.
     */
    fun showError(message: String?) {
        val context = context ?: return
        CommonUtil.showAlertDialog(context, message ?: getString(R.string.some_thing_went_wrong),
            getString(R.string.ipsdk_ok), { _, _ -> }, false)
    }

    open fun showToast(message: String?) {
        val context = context ?: return
        CommonUtil.showToast(context, message)
    }

    fun replaceFragment(fragment: Fragment, tag: String?) {
        replaceFragment(R.id.container, fragment, tag)
    }

    fun replaceFragment(containerId: Int, fragment: Fragment) {
        replaceFragment(containerId, fragment, null)
    }

    /**
     * The replacement goes on the back stack under its tag, so back returns to this screen.
     */
    fun replaceFragment(containerId: Int, fragment: Fragment, tag: String?) {
        parentFragmentManager.beginTransaction()
            .replace(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * Adds the fragment on top through the home activity, which puts it on the back stack.
     */
    fun addFragment(fragment: Fragment, tag: String) {
        (activity as? IPSDKPlayerHomeActivity)?.onFragmentSelected(fragment, tag)
    }
}
