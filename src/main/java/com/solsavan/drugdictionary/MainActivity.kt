/*
 * Sets the app's Compose content: the activity gets an AppViewModel scoped to it through
 * viewModels(), so the model outlives configuration changes, and hands it to DrugDictionaryApp
 * inside AtelierTheme.
 */
package com.solsavan.drugdictionary

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AtelierTheme { DrugDictionaryApp(viewModel) } }
    }
}
