/*
 * Exports the Hive tables of one schema to Parquet under a base path, skipping tables whose names
 * end in "_old". The export writes one metadata dataset of TableColumn rows, built by findColumns,
 * and then one data folder per table. doExport switches the session to the schema before it runs
 * findColumns, so the unqualified describe resolves there. SchemaImporter reads the metadata back.
 */
package it.zalrora.bperbd.offloading.migrate

import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{SaveMode, SparkSession}

class SchemaExporter(schema:String)
                    (implicit spark:SparkSession) {

  import spark.implicits._

  def doExport(path:String): Unit = {

    // This must run before findColumns, which names each table without its schema.
    spark.sql(s"use $schema")

    val tables = spark.sql("show tables")
      .select($"tableName")
      .filter(not($"tableName" like "%\\_old"))
      .map(row => row.getAs[String]("tableName"))
      .collect()

    // The columns of every table go into one metadata folder, which each run replaces.
    spark.sparkContext.parallelize(tables.flatMap(findColumns))
      .toDF()
      .write
      .mode(SaveMode.Overwrite)
      .parquet(s"$path/$schema/metadata")

    tables.foreach(tableName => {
      spark.sql(s"select * from $schema.$tableName")
          .write
          .mode(SaveMode.Overwrite)
          .option("compression", "snappy")
          .parquet(s"$path/$schema/data/$tableName")
      })
  }

  private def findColumns(tableName:String): Seq[TableColumn] = {
    // Numbers the columns in the order describe lists them, their declaration order: b, a get b=1, a=2.
    val windowSpec  = Window.orderBy(monotonically_increasing_id())
    spark.sql(s"describe $tableName")
      .withColumn("col_number",row_number().over(windowSpec))
      .map { x =>
        val columnName = x.getAs[String]("col_name")
        val columnType = x.getAs[String]("data_type")
        val comment = x.getAs[String]("comment")
        val colNumber = x.getAs[Int]("col_number")
        (columnName,columnType,comment,colNumber)}
      .map {
        case (columnName:String,columnType:String,comment:String,colNumber:Int) => TableColumn(tableName,colNumber,columnName,columnType,Some(comment))
        // A null comment fails the String type test on the line above, so the row is built here
        // without a comment.
        case (columnName:String,columnType:String,_,colNumber:Int) => TableColumn(tableName,colNumber,columnName,columnType)
        // A null type makes a row with idx -1, a name starting "-- Invalid", and the position in
        // the type field.
        case (columnName,_,_,colNumber:Int) => TableColumn(tableName,-1,s"-- Invalid $columnName",s"$colNumber")
      }
      .collect()
      .toSeq
  }

  /**
   * Builds the DDL for off_<schema>, with the same null fallbacks as findColumns. For example,
   * columns a int and b string join as " a int,\n b string".
   */
  private def prepareDDL(tableName:String): String = {
    val columns =

      spark.sql(s"describe $tableName")
      .map { x =>
        val columnName = x.getAs[String]("col_name")
        val columnType = x.getAs[String]("data_type")
        val comment = x.getAs[String]("comment")

        (columnName,columnType,comment)}
      .map {
        case (columnName:String,columnType:String,comment:String) => s"$columnName $columnType COMMENT '$comment'"
        case (columnName:String,columnType:String,_) => s"$columnName $columnType"
        case (columnName,_,_) => s"-- Invalid $columnName"
      }
      .collect()
      .mkString(" ",",\n ","")

    s"""
      | CREATE TABLE IF NOT EXISTS off_$schema.$tableName (
      | $columns
      | )
      | STORED AS PARQUET
      | TBLPROPERTIES (
      |   "EXTERNA"="true",
      |   "transactional"="false",
      |   "auto.purge"="true",
      |   "external.table.purge"="true",
      |   "parquet.compression"="SNAPPY"
      | )
      |""".stripMargin
  }
}
