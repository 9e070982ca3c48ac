package app.ui.testfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import yo.app.R

/**
 * Every time this fragment's view is torn down, the callback receives the fixed string "apple", so
 * it may fire more than once per instance. One that the fragment manager recreates (a rotation, a
 * restore) has an empty callback.
 */
class TestFragment(private val callback: (String) -> Unit = {}) : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.test_fragment, container, false)
        val button = view.findViewById<Button>(R.id.finish_button)!!
        // popBackStack is invoked on the parent fragment's child manager; with no parent fragment, the click
        // does nothing.
        button.setOnClickListener { parentFragment?.childFragmentManager?.popBackStack() }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        callback("apple")
    }
}
