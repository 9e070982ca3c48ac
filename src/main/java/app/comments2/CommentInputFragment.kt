/*
 * Shows and hides a comment or reply input over the comments screen and posts its text through a
 * CommentsViewModel taken from the parent fragment. bindView must run first: it sets the lateinit
 * binding and hooks the focus, text, back-key and send listeners, and every other method except
 * setSendEnabled reads binding. The view model reports send status back through onSendFailed. That
 * status drives the spinner and closes the input on success.
 */
package app.comments2

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import comments.CommentsViewModel
import comments.LogEntry
import app.locale.Localizer
import app.data.result.LoadState2
import views.ViewUtils
import yo.lib.mp.ui.view.EditTextWithBackListener

class CommentInputFragment: Fragment() {
    companion object {
    }

    /**
     * Set only in bindView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: CommentInputBinding
    private var viewModel: CommentsViewModel? = null

    private var commentInputVisible = false
    private var commentTarget: LogEntry? = null
    /**
     * Invoked with false when the input opens and true when it closes, so its value is the
     * opposite of the input's own visibility.
     */
    private var visibilityListener: ((isVisible: Boolean) -> Unit)? = null

    val isInputVisible: Boolean
        get() = ViewUtils.isVisible(binding.editControl)

    /**
     * Also used by the dimmed background's touch handler; true means the event was consumed.
     */
    private fun handleBack(): Boolean {
        // While a send is in progress the event is swallowed, so the input cannot be closed
        // mid-send.
        if (ViewUtils.isVisible(binding.progress)) return true
        if (binding.editControl.visibility == View.VISIBLE) {
            hideCommentInput()
            return true
        }
        return false
    }

    private fun onInputFocusChanged(v: View?, hasFocus: Boolean) {
        var color = Color.parseColor("#00000000")
        // The dim overlay also stays while the spinner shows. Touches on it go to handleBack, so
        // tapping outside the field closes the input.
        if (hasFocus || ViewUtils.isVisible(binding.progress)) {
            color = Color.parseColor("#66000000")
            binding.editBackground.setOnTouchListener { view, event -> onBackgroundTouch(view, event) }
        }
        binding.editBackground.setBackgroundColor(color)
    }

    private fun onBackgroundTouch(view: View, event: MotionEvent): Boolean {
        return handleBack()
    }

    private fun onSendClicked(view: View) {
        // Surrounding whitespace is dropped before posting, matching the trimmed check that
        // enables the send button.
        val text = binding.editText.text?.trim().toString()
        // With no target (the card's own comment box) the text is a top-level comment, else a reply to the target.
        val target = commentTarget
        if (target == null) viewModel?.postComment(text) else viewModel?.postReply(text, target)
    }

    fun showCommentInput(target: LogEntry?, replyTo: String?) {
        val context = requireContext()
        commentTarget = target
        // Null and "" both count as no addressee, and both hide the addressee label and its
        // divider.
        val hasReplyTo: Boolean = replyTo.isNullOrEmpty().not()
        ViewUtils.setVisible(binding.to, hasReplyTo)
        ViewUtils.setVisible(binding.divider, hasReplyTo)
        if (hasReplyTo) {
            binding.to.setText(replyTo)
        }
        binding.editControl.visibility = View.VISIBLE
        // Any earlier draft is discarded, and focus is taken before the keyboard is requested so
        // it opens on this field.
        binding.editText.setText("")
        binding.editText.requestFocus()
        binding.editText.setHint(Localizer.get("Add a comment"))
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.editText, InputMethodManager.SHOW_IMPLICIT)
        commentInputVisible = true
        visibilityListener?.invoke(false)
    }

    override fun onDestroyView() {
        // The view model lives in the parent fragment's scope and outlives this view, so the
        // callback capturing binding and the activity is dropped here.
        viewModel?.onSendFailed = null
        visibilityListener = null
        super.onDestroyView()
    }

    fun hideCommentInput() {
        // Clearing focus fires onInputFocusChanged with false; the background is still reset
        // explicitly below, since that handler keeps the dim color while the spinner is visible.
        binding.editText.clearFocus()
        val imm = binding.editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.editText.windowToken, 0)
        binding.editControl.visibility = View.GONE
        binding.editBackground.setBackgroundColor(Color.parseColor("#00000000"))
        commentInputVisible = false
        visibilityListener?.invoke(true)
    }

    fun bindView(view: ViewGroup) {
        val activity = requireActivity()
        // Scoped to the parent fragment, so this fragment and its parent share one
        // CommentsViewModel instance.
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        // Receives each send status. PROGRESS swaps the button for the spinner and locks the
        // field. Any other status restores both; SUCCESS then closes the input and ERROR shows a
        // toast.
        viewModel?.onSendFailed = { status ->
            val progress = (status == LoadState2.PROGRESS)
            ViewUtils.setVisible(binding.progress, progress)
            ViewUtils.setVisible(binding.button, !progress)
            binding.editText.isEnabled = !progress
            if (status == LoadState2.SUCCESS) {
                hideCommentInput()
            }
            if (status == LoadState2.ERROR) {
                Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show()
            }
        }
        binding = CommentInputBinding(view)
        binding.editText.setOnFocusChangeListener { view, hasFocus -> onInputFocusChanged(view, hasFocus) }
        binding.editText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                // Whitespace-only text such as "  " trims to empty and disables sending.
                val canSend = s.trim().isNotEmpty()
                binding.button.isEnabled = canSend
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        binding.editText.setOnEditTextImeBackListener(object : EditTextWithBackListener.OnEditTextImeBackListener {
            override fun onImeBack(editText: EditTextWithBackListener?, text: String?): Boolean {
                // The back key while the keyboard is up closes the whole input, not just the
                // keyboard.
                hideCommentInput()
                return false
            }
        })
        binding.button.setOnClickListener { v -> onSendClicked(v) }
        // The initial state checks the untrimmed text, while later edits use the trimmed check.
        binding.button.isEnabled = binding.editText.text?.isNotEmpty() == true
    }

    /** Sending is off while the list is loading; before bindView there is nothing to set. */
    fun setSendEnabled(enabled: Boolean) {
        // Guarded because the owner may call this before bindView has created binding.
        if (::binding.isInitialized) binding.button.isEnabled = enabled
    }

    fun setVisibilityListener(listener: ((isVisible: Boolean) -> Unit)?) {
        visibilityListener = listener
    }
}
