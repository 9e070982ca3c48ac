package app.weather.ui

/** Sets the row's click listener (it gets the row's position). */
fun ProviderItemViewHolder.setClickListener(listener: (position: Int) -> Unit) {
    clickListener = listener
}
