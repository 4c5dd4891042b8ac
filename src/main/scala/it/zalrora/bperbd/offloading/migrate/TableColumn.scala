/*
 * Immutable record of one table column: its index, name, data type and an optional comment that
 * defaults to None.
 */
package it.zalrora.bperbd.offloading.migrate

case class TableColumn(table: String, idx: Int, name: String, dataType: String, comment: Option[String] = None)
