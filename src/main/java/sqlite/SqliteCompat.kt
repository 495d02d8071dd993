package sqlite

import app.background.ServiceFactory
import java.lang.reflect.Method

object SqliteCompat {
    /**
     * SQLiteDatabase's hidden getThreadSession, or null where the platform lacks it.
     */
    @JvmStatic
    val getThreadSessionMethod: Method? by lazy { ServiceFactory(26)() as Method? }
}
