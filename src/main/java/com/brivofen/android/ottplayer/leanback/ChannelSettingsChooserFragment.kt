/*
 * Shows a Leanback guided-step list from which the user picks one option, such as an audio track,
 * a resolution or a subtitle track, depending on `type`. The `Item` list comes from the "list"
 * argument and is read in `onCreate`, before the superclass builds the actions. `onCreateActions`
 * adds one checkable action per item and remembers the checked index. `onResume` focuses that
 * action, and a click sends the `Item` at the focused position to `iGuidedActionsClicked` and pops
 * the back stack. `type` is read when the view and actions are built, so it must be set before the
 * fragment is shown.
 */
package com.brivofen.android.ottplayer.leanback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.bulsat.android.bbox.R
import com.brivofen.android.ottplayer.R as OttR

open class ChannelSettingsChooserFragment : GuidedStepSupportFragment() {
    /**
     * Chooses the title, the image and the name formatting: 1 and any unknown value act as audio,
     * 2 as resolution and 3 as subtitles.
     */
    var type: Int = 0
    var iGuidedActionsClicked: IGuidedActionsClicked? = null
    /**
     * Position of the checked item, or `NO_ITEM_SELECTED` when none is checked.
     */
    private var selectedIndex: Int = 0
    private var list: ArrayList<Item>? = ArrayList()

    interface IGuidedActionsClicked{
        fun onGuidedActionClicked(item: Item)
    }

    companion object {
        val NO_ITEM_SELECTED: Int = -1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before `super.onCreate`, because the superclass creates the actions there and
        // `onCreateActions` needs the list.
        list = arguments?.getParcelableArrayList("list")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        val stylist = object : GuidanceStylist() {
            override fun onProvideLayoutId(): Int {
                return OttR.layout.activity_subtitle
            }
        }
        return stylist
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v: View? = super.onCreateView(inflater, container, savedInstanceState)
        // Without a view there are no title or image widgets to fill in, so null is passed on.
        if (v == null) {
            return null
        }
        val title: TextView = v.findViewById(R.id.subtitle_title)
        val image: ImageView = v.findViewById(R.id.subtitle_image)
        val titleText: Int
        when (type) {
            1 -> {
                titleText = OttR.string.choose_audio
                image.setImageDrawable(activity?.getDrawable(getAudioDrawable()))
            }
            2 -> {
                titleText = OttR.string.choose_resolution
                image.setImageDrawable(activity?.getDrawable(OttR.drawable.ic_display_big))
            }
            3 -> {
                titleText = OttR.string.choose_subtitles
                image.setImageDrawable(activity?.getDrawable(OttR.drawable.ic_sub_big))
            }
            else -> {
                titleText = OttR.string.choose_audio
                image.setImageDrawable(activity?.getDrawable(getAudioDrawable()))
            }
        }

        title.setText(titleText)
        return v
    }

    protected open fun getAudioDrawable(): Int = OttR.drawable.ic_audio_big

    override fun onResume() {
        super.onResume()
        // With no checked item, focus falls back to the first action.
        setSelectedActionPosition(if (selectedIndex == NO_ITEM_SELECTED) 0 else selectedIndex)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Reset on every build, so a stale index never survives when no item is checked.
        selectedIndex = NO_ITEM_SELECTED

        val list = this.list ?: return

        // list of variants are either audio, subtitle tracks or video qualities
        for (i in list.indices) {

            if(list[i].isChecked) {
                // If several items are checked, the last one wins.
                selectedIndex = i
            }

            val name = when (type) {
                1, 3 -> {
                    // The "off" entry keeps its text, and every other name goes through the
                    // language formatter.
                    if(list[i].name != resources.getString(OttR.string.track_selection_off)) LanguageFormatterUtil.formatLanguage(list[i].name) else list[i].name
                }
                2 -> {
                    if (list[i].name != resources.getString(OttR.string.track_selection_auto))
                        // Every entry except "auto" is turned into a height label, with the "auto"
                        // string passed as a fallback.
                        DemoUtil.getHeightStringFromResolution(list[i].name, resources.getString(OttR.string.auto), true)
                    else
                        list[i].name
                }
                else -> {
                    LanguageFormatterUtil.formatLanguage(list[i].name)
                }
            }

            addCheckedAction(actions, name,list[i].isChecked)
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        iGuidedActionsClicked?.apply {
            // The item is picked by the focused position rather than by the clicked action, which
            // works because actions are added in list order.
            list?.let { onGuidedActionClicked(it[selectedActionPosition]) }
        }
        fragmentManager?.popBackStack()
    }

    private fun addCheckedAction(actions: MutableList<GuidedAction>, title: String, checked: Boolean) {
        // A shared check set id makes the actions behave as radio buttons, so checking one clears
        // the others.
        val action = GuidedAction.Builder(activity).title(title).checkSetId(10).checked(checked).build()
        actions.add(action)
    }

    override fun onProvideTheme(): Int {
        return OttR.style.Theme_Leanback_GuidedStep_Custom
    }

    /**
     * Explicit setter that does the same as assigning the public property.
     */
    fun setiGuidedActionsClicked(iGuidedActionsClicked: IGuidedActionsClicked){
        this.iGuidedActionsClicked = iGuidedActionsClicked
    }

}
