package app.player

import com.example.getstv.R

// Layout ids of the app's screens
object Layouts {
    val main = R.layout.main
    val update = R.layout.update
}
