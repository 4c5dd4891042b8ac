package it.zalrora.bperbd.offloading.migrate

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession

/**
 * Takes the schema to read from and the schema to write into. A session must be in implicit scope
 * when it is constructed.
 */
class SchemaImporter(sourceSchema:String, targetSchema:String)
                    (implicit spark:SparkSession) {

  import spark.implicits._

  def doImport(path:String): Unit = {
    // LOCATION resolves a relative path against the target database's folder, not where export
    // wrote, so the data folder is qualified first.
    val dataPath = new Path(s"$path/$sourceSchema/data")
    val schemaPath = dataPath.getFileSystem(spark.sparkContext.hadoopConfiguration).makeQualified(dataPath)
    // Reads back the metadata that SchemaExporter.doExport wrote, one table per exported table.
    spark.read.parquet(s"$path/$sourceSchema/metadata")
      .as[TableColumn]
      .collect()
      .groupBy(_.table)
      .foreach { case (tableName, tableColumns) =>
        val columns = tableColumns
          .sortBy(_.idx)
          .map {
            case TableColumn(_,_,columnName,columnType,Some(comment)) => s"$columnName $columnType COMMENT '$comment'"
            case TableColumn(_,_,columnName,columnType,None) => s"$columnName $columnType"
          }
          .mkString(" ",",\n ","")
        createTables(tableName, columns, schemaPath.toString)
      }
  }

  private def createTables(tableName:String, columns:String, schemaPath:String): Unit = {
    spark.sql(s"""
       | CREATE TABLE IF NOT EXISTS $targetSchema.$tableName (
       | $columns
       | )
       | STORED AS PARQUET
       | LOCATION '$schemaPath/$tableName'
       | TBLPROPERTIES (
       |   "EXTERNA"="true",
       |   "transactional"="false",
       |   "auto.purge"="true",
       |   "external.table.purge"="true",
       |   "parquet.compression"="SNAPPY"
       | )
       |""".stripMargin)
  }
}
