/*
 * Names the five screens a navigation state can select between.
 */
package com.belvovel.chatvault.ui

enum class Screen { SETUP, HOME, SETTINGS, SERVER, FOLDER }
