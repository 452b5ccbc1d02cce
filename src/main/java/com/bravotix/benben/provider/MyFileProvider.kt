/*
 * Subclasses the AndroidX FileProvider with no added behavior of its own.
 */
package com.bravotix.benben.provider

import androidx.core.content.FileProvider

class MyFileProvider : FileProvider() {
}
