/*
 * Exercises the command-line migration tool end to end against a local Hive-enabled Spark session.
 * The companion object builds a source database of three Parquet tables on first use and offers a
 * helper that runs the export command into a directory. The test methods call the tool's main
 * entry, capture its console output, and parse arguments directly with scopt. They then read back
 * the exported Parquet metadata and data, or the tables an import created.
 */
package it.zalrora.bperbd.offloading

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Paths}

import it.zalrora.bperbd.offloading.MigrationTool.CmdArgs
import it.zalrora.bperbd.offloading.migrate.TableColumn
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import scopt.OParser

object MigrationToolTest {
  // A local Hive-enabled session holding the database that the tests export.
  val spark: SparkSession = {
    val spark = SparkSession.builder().enableHiveSupport().getOrCreate()
    // Dropping with CASCADE first lets the database be rebuilt cleanly even if an earlier run left
    // it in the metastore.
    spark.sql("DROP DATABASE IF EXISTS mt_src CASCADE")
    spark.sql("CREATE DATABASE mt_src")
    spark.sql("CREATE TABLE mt_src.items_sold (qty INT, item STRING COMMENT 'item name') STORED AS PARQUET")
    spark.sql("INSERT INTO mt_src.items_sold VALUES (2, 'pen'), (1, 'ink')")
    spark.sql("CREATE TABLE mt_src.customers (name STRING) STORED AS PARQUET")
    spark.sql("INSERT INTO mt_src.customers VALUES ('ann')")
    // This table exists so the export test can check that a table whose name ends in "old" is left
    // out.
    spark.sql("CREATE TABLE mt_src.customers_old (name STRING) STORED AS PARQUET")
    spark.sql("INSERT INTO mt_src.customers_old VALUES ('bob')")
    spark
  }

  /**
   * The default is evaluated on each call, so every call without an argument gets a fresh
   * temporary directory; the path is returned so callers can read under path/mt_src.
   */
  def exportSource(path: String = Files.createTempDirectory("migration-tool").toString): String = {
    MigrationTool.main(Array("export", "--db", "mt_src", "--path", path))
    path
  }
}

class MigrationToolTest {
  import MigrationToolTest._

  private def run(args: String*): (String, String) = {
    val out = new ByteArrayOutputStream()
    val err = new ByteArrayOutputStream()
    // Both streams are redirected only while main runs, so the assertions see just the tool's own
    // output.
    Console.withOut(out)(Console.withErr(err)(MigrationTool.main(args.toArray)))
    (out.toString, err.toString)
  }

  @Test def helpPrintsUsage(): Unit = {
    val (out, err) = run("-h")
    assertTrue(out.contains("Usage: migration-tool [export|import] [options]"))
    assertEquals("", err)
  }

  @Test def missingOptionPrintsErrorAndUsageAndRunsNothing(): Unit = {
    val path = Files.createTempDirectory("migration-tool").resolve("out")
    val (out, err) = run("export", "--path", path.toString)
    assertTrue(err.contains("Missing db or path for export"))
    assertTrue(out.contains("Usage: migration-tool"))
    // Failed validation must write nothing, so the output directory must not appear.
    assertFalse(Files.exists(path))
  }

  @Test def argumentRules(): Unit = {
    // The check is true only when the parser yields a config; each case below must be rejected.
    def parses(args: String*) = OParser.parse(CmdArgs.argParser, args, CmdArgs()).isDefined
    assertFalse(parses("import", "--db", "d", "--path", "p"))
    assertFalse(parses("--target-db", "t", "import", "--db", "d", "--path", "p"))
    assertFalse(parses("--db", "d", "--path", "p"))
  }

  @Test def exportWritesColumnsAndRowsOfTablesNotEndingInOld(): Unit = {
    import spark.implicits._
    val path = exportSource()
    // Metadata holds one row per column with its 1-based position, type and optional comment.
    assertEquals(
      Set(
        TableColumn("customers", 1, "name", "string"),
        TableColumn("items_sold", 1, "qty", "int"),
        TableColumn("items_sold", 2, "item", "string", Some("item name"))),
      spark.read.parquet(s"$path/mt_src/metadata").as[TableColumn].collect().toSet)
    assertEquals(Set("ann"), spark.read.parquet(s"$path/mt_src/data/customers").as[String].collect().toSet)
    assertEquals(Set(("pen", 2), ("ink", 1)),
      spark.read.parquet(s"$path/mt_src/data/items_sold").select("item", "qty").as[(String, Int)].collect().toSet)
    assertFalse(Files.exists(Paths.get(s"$path/mt_src/data/customers_old")))
  }

  @Test def importCreatesTablesOverExportedData(): Unit = {
    import spark.implicits._
    // a relative path, as a user may give it
    val path = exportSource("target/mt-offload")
    spark.sql("DROP DATABASE IF EXISTS mt_target CASCADE")
    spark.sql("CREATE DATABASE mt_target")
    // The import reads the export under path/mt_src and creates the tables in mt_target.
    MigrationTool.main(Array("import", "--db", "mt_src", "--path", path, "--target-db", "mt_target"))
    assertEquals(Set("ann"), spark.table("mt_target.customers").as[String].collect().toSet)
    val itemsSold = spark.table("mt_target.items_sold")
    assertEquals(Set(("pen", 2), ("ink", 1)), itemsSold.select("item", "qty").as[(String, Int)].collect().toSet)
    // The column comment must survive the round trip through the exported metadata.
    assertEquals(Some("item name"), itemsSold.schema("item").getComment())
  }
}
