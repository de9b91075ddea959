/*
 * Holds the model source settings: base URL, directory, assets, and models.
 */
package ai.garronex

import java.io.File

class ModelConfig(
  val modelBaseUrl: String?,
  val dir: File?,
  val assets: String?,
  val models: Map<String, Any?>,
)
