// Stand-in for the Gligar image picker's screen, which no registry here serves: a list of the
// images in shared storage's Pictures folder; the user ticks several (up to the limit) and
// confirms, and the screen finishes with RESULT_OK. pickedImagesJson() gives the picked paths.
package com.opensooq.supernova.gligar.ui

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import org.json.JSONArray
import java.io.File

class ImagePickerActivity : Activity() {
    private lateinit var images: List<File>
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val limit = intent.getIntExtra(LIMIT, Int.MAX_VALUE)
        images = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .listFiles { file -> file.isFile && file.extension.lowercase() in EXTENSIONS }
            .orEmpty().sortedBy { it.name }

        list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, images.map { it.name })
        list.setOnItemClickListener { _, _, position, _ ->
            if (list.checkedItemCount > limit) list.setItemChecked(position, false)
        }
        val done = Button(this)
        done.text = "Done"
        done.setOnClickListener { confirm() }

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(done)
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    private fun confirm() {
        picked = images.filterIndexed { i, _ -> list.isItemChecked(i) }.map { it.path }
        setResult(RESULT_OK)
        finish()
    }

    companion object {
        const val LIMIT = "limit"
        private val EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        private var picked = emptyList<String>()

        /** The paths picked last, as a JSON array. */
        fun pickedImagesJson(): String = JSONArray(picked).toString()
    }
}
