/*
 * Base class for Leanback list-preference dialogs whose rows come from an adapter that a subclass
 * supplies. onCreate gets a per-fragment SettingsListViewModel and an activity-wide
 * SettingsNavigationViewModel from the same factory. onCreateView lets the library build the
 * dialog, puts the subclass adapter on the list and passes the message view to updateMessage. The
 * companion creates instances through the activity's fragment factory, storing the preference key
 * under "key" so the dialog can look up its preference.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.preference.LeanbackListPreferenceDialogFragmentCompat
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsNavigationViewModel

abstract class AbstractListPreferenceFragment<P : ListPreference> :
        LeanbackListPreferenceDialogFragmentCompat() {

    /**
     * Unchecked cast, so it holds only when the dialog is opened for a preference of type P.
     */
    protected val typedPreference get() = preference as P
    protected lateinit var viewModel: SettingsListViewModel
    lateinit var navigationViewModel: SettingsNavigationViewModel
    protected var adapter: com.brivofen.android.ottplayer.leanback.launcher.settings.preference.ChannelsSettingAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = LauncherViewModelFactory(requireActivity().application)
        // Scoped to this fragment, so each dialog gets its own list model, while the navigation
        // model below is scoped to the activity and shared with its other fragments.
        viewModel = ViewModelProvider(this, factory)[SettingsListViewModel::class.java]
        navigationViewModel =
                ViewModelProvider(requireActivity(), factory)[SettingsNavigationViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (view != null) {
            // The message view is offered to updateMessage only when the inflated layout contains
            // one.
            view.findViewById<TextView>(android.R.id.message)?.let { updateMessage(it) }

            view.findViewById<VerticalGridView>(android.R.id.list)?.let {
                // Replaces whatever adapter the library set up with the subclass's adapter.
                it.adapter = createAdapter()
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the subclass's adapter reference so it does not outlive the view it was built for.
        adapter = null
    }

    abstract fun createAdapter(): RecyclerView.Adapter<*>

    open fun updateMessage(messageView: TextView) {
        // nop by default
    }

    companion object {

        fun <T : AbstractListPreferenceFragment<*>> getInstance(
            activity: FragmentActivity,
            clazz: Class<T>,
            rootKey: String
        ): Fragment {
            val args = Bundle()
            args.putString("key", rootKey)
            return activity.supportFragmentManager.fragmentFactory.instantiate(
                activity.classLoader,
                clazz.canonicalName ?: clazz.simpleName
            ).also {
                it.arguments = args
            }
        }
    }
}
