package it.zalrora.bperbd.offloading.migrate

import org.apache.spark.sql.SparkSession

/**
 * Takes the schema to read from and the schema to write into. A session must be in implicit scope
 * when it is constructed.
 */
class SchemaImporter(sourceSchema:String, targetSchema:String)
                    (implicit spark:SparkSession) {

  private def createTables: Unit = {
    // TODO: implementarla
    """
       | CREATE TABLE IF NOT EXISTS off_$schema.$tableName (
       | $columns
       | )
       | STORED AS PARQUET
       | LOCATION '$schemaPath/$tableName'
       | TBLPROPERTIES (
       |   "EXTERNA"="true",
       |   "transactional"="false",
       |   "auto.purge"="true",
       |   "external.table.purge"="true",
       |   "PARQUET.COMPRESS"="SNAPPY"
       | )
       |""".stripMargin
  }
}
