/*
 * Defines the fixed set of tool actions, each with an action name and a validity flag; only NONE
 * is marked invalid.
 */
package it.zalrora.bperbd.offloading.migrate

sealed abstract class ToolCommand(val action: String, val valid: Boolean = true)

object ToolCommand {
  case object NONE extends ToolCommand("none", false)
  case object EXPORT extends ToolCommand("export")
  case object IMPORT extends ToolCommand("import")
}
