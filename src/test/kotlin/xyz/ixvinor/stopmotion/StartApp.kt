/*
 * Asks the package manager for MAIN/LAUNCHER activities in this package, takes the first, and
 * builds it through setup. It then prints the screen's toolbar and the resource names of the
 * grid's tile ids. It asserts nothing and fails only when a lookup or cast throws.
 */
package xyz.ixvinor.stopmotion

import android.content.Intent
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of starting the app: opens the manifest's launcher activity under Robolectric
 * and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first throws NoSuchElementException if no launcher activity matches.
        val info = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        // asSubclass throws ClassCastException when the named class is not an Activity.
        val activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(android.app.Activity::class.java)).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("Screen: ${info.name}")
        println("Toolbar title: '${toolbar.title ?: ""}', up arrow: ${toolbar.navigationIcon != null}")
        println("Menu items: " + (0 until toolbar.menu.size()).joinToString { toolbar.menu.getItem(it).title.toString() })
        val grid = activity.findViewById<RecyclerView>(R.id.images_recycler)
        // Idling runs posted work, such as the RecyclerView's layout, before the grid's children
        // are counted; without it the tile list can come out empty.
        shadowOf(activity.mainLooper).idle()
        println("Tiles: " + (0 until grid.childCount).joinToString {
            // getResourceEntryName throws Resources.NotFoundException for a tile whose id is
            // View.NO_ID.
            activity.resources.getResourceEntryName(grid.getChildAt(it).id)
        })
    }
}
