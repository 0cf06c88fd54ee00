package z8

import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.PlayBean

/** A tapped game as a recently played row, stamped with the time of the tap. */
class AppBeanMapper {
    fun map(app: AppBean): PlayBean = PlayBean(
        app.id, app.applistId, app.appId, app.packageName, app.title, app.icon,
        app.screenOrientation, app.accountAuth, System.currentTimeMillis(), app.lang
    )
}
