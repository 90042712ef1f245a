/*
 * Singleton source of messages for the login loading screen. On a long update a tutorial is drawn
 * at random and removed, so none repeats until all twelve have been shown and the pool is
 * refilled. A short update gets a logo-only model instead. Loading text ids come from a fixed
 * round-robin of four. Both the tutorial pool and the text index are state held on the object, so
 * each result depends on the calls made before it.
 */
package com.brivofen.android.ottplayer.loadingtutorial

import com.brivofen.android.ottplayer.R

import java.util.Random

object LoginTutorialRepository {

    private val tutorials: MutableList<LoginTutorialModel> = mutableListOf()

    private val loadingTexts: MutableList<Int> = mutableListOf()

    /**
     * Index of the next loading text; getNextLoadingTextId resets it to 0 once it reaches the list
     * size.
     */
    private var currentLoadingState = 0

    /**
     * Fills the tutorial pool first, then the four loading texts in the order they will be handed
     * out.
     */
    init {
        initTutorials()

        loadingTexts.add(R.string.loading_state_one)
        loadingTexts.add(R.string.loading_state_two)
        loadingTexts.add(R.string.loading_state_tree)
        loadingTexts.add(R.string.loading_state_four)
    }

    /**
     * Only long updates consume the tutorial pool; short ones never change it.
     */
    fun getNextTutorial(isLongUpdate: Boolean): LoginTutorialModel {
        if (!isLongUpdate) {
            return getLogoTutorial()
        }

        // Refills only when the pool is empty, so the twelve tutorials cycle in a fresh random
        // order each round.
        if (tutorials.isEmpty()) {
            initTutorials()
        }
        // Picks an index in 0 until size, then removes that instance, so twelve calls in a row
        // give each tutorial exactly once.
        val tutorial = tutorials[Random().nextInt(tutorials.size)]
        tutorials.remove(tutorial)
        return tutorial
    }

    /**
     * The drawable id goes in as startId with no description id, so getTutorialText on this model
     * returns null.
     */
    private fun getLogoTutorial(): LoginTutorialModel {
        return LoginTutorialModel(R.drawable.loading_image_logo)
    }

    /**
     * Worked example: calls return state one, two, tree and four while the index moves 0 to 4; on
     * the fifth call 4 >= 4 resets it to 0 and state one is returned again.
     */
    fun getNextLoadingTextId(): Int {
        if (currentLoadingState >= loadingTexts.size) {
            currentLoadingState = 0
        }
        return loadingTexts[currentLoadingState].also {
            currentLoadingState++
        }
    }

    /**
     * Appends without clearing; it runs only at init and when the pool is empty, so no duplicates
     * build up.
     */
    private fun initTutorials() {
        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                buttonId = R.string.tutorial_button_apps,
                descriptionTextId = R.string.tutorial_action_apps
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                buttonId = R.string.tutorial_button_back,
                descriptionTextId = R.string.tutorial_action_back
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                buttonId = R.string.tutorial_button_channels,
                descriptionTextId = R.string.tutorial_action_channels
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                buttonId = R.string.tutorial_button_backwards,
                descriptionTextId = R.string.tutorial_action_backwards
            )
        )

        // From here on the models have no button id, so their text has an empty middle part.
        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_play
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_grid
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_settings
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_channel_number
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_channels_menu
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_categories
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_next
            )
        )

        tutorials.add(
            LoginTutorialModel(
                startId = R.string.tutorial_action_did_you_know,
                descriptionTextId = R.string.tutorial_action_audio_sub
            )
        )
    }
}
