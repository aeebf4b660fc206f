// Stands in for the removed Kotlin synthetic plugin (kotlin-android-extensions): the views of
// layout ipsdk_notification_view that IPSDKNotificationDialog reads, looked up on the fragment's
// view. Like the plugin's accessors they give null while the fragment has no view, except the
// video view, which the dialog passes on as non-null.
package kotlinx.android.synthetic.main.ipsdk_notification_view

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.ui.PlayerView
import org.zenvenix.player.R

val Fragment.iv_notification_bell: AppCompatImageView?
    get() = view?.findViewById(R.id.iv_notification_bell)

val Fragment.tv_notification_preview_title: AppCompatTextView?
    get() = view?.findViewById(R.id.tv_notification_preview_title)

val Fragment.tv_notification_preview_guide_title: AppCompatTextView?
    get() = view?.findViewById(R.id.tv_notification_preview_guide_title)

val Fragment.exo_videoNotification_view: PlayerView
    get() = requireView().findViewById(R.id.exo_videoNotification_view)

val Fragment.ivNotificationPrevious: AppCompatImageView?
    get() = view?.findViewById(R.id.ivNotificationPrevious)

val Fragment.ivNotificationNext: AppCompatImageView?
    get() = view?.findViewById(R.id.ivNotificationNext)

val Fragment.tv_notification_preview_guideMe: AppCompatTextView?
    get() = view?.findViewById(R.id.tv_notification_preview_guideMe)

val Fragment.tv_notification_preview_watch_later: AppCompatTextView?
    get() = view?.findViewById(R.id.tv_notification_preview_watch_later)

val Fragment.tv_notification_preview_dont_show_again: AppCompatTextView?
    get() = view?.findViewById(R.id.tv_notification_preview_dont_show_again)

val Fragment.ipsdkProgressbarView: View?
    get() = view?.findViewById(R.id.ipsdkProgressbarView)

val Fragment.progress_bar: ProgressBar?
    get() = view?.findViewById(R.id.progress_bar)
