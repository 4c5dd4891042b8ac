/*
 * Command-line entry point that runs a Spark schema export or import, chosen by a scopt
 * subcommand. Arguments are parsed into CmdArgs and validated by checkConfig before main sees
 * them. On help or a failed parse, main prints usage. Otherwise it dispatches on the command, and
 * each branch builds a Hive-enabled SparkSession and hands the database names and path to
 * SchemaExporter or SchemaImporter.
 */
package it.zalrora.bperbd.offloading
import it.zalrora.bperbd.offloading.migrate.{SchemaExporter, SchemaImporter, ToolCommand}
import org.apache.spark.sql.SparkSession
import scopt.OParser

object MigrationTool {

  /**
   * Empty strings mean "not given", and checkConfig treats "" as missing.
   */
  case class CmdArgs(
      command: ToolCommand = ToolCommand.NONE,
      db: String = "",
      path: String = "",
      targetDB: String = "",
      help: Boolean = false
  )
  object CmdArgs {
    val argParser = {
      val builder = OParser.builder[CmdArgs]
      import builder._

      // --db and --path are top-level, so they serve either command, while --target-db is accepted
      // only after import.
      OParser.sequence(
        programName("migration-tool"),
        head("Northwind DWH Offloading Data Migration tool", "v0.1 - 03/2024"),
        opt[Unit]('h', "help")
          .action((_, c) => c.copy(help = true))
          .text("Print help"),
        opt[String]("db")
          .action((db, c) => c.copy(db = db)),
        opt[String]("path")
          .action((path, c) => c.copy(path = path)),
        cmd("export")
          .action((_, c) => c.copy(command = ToolCommand.EXPORT)),
        cmd("import")
          .action((_, c) => c.copy(command = ToolCommand.IMPORT))
          .children(
            opt[String]("target-db")
              .action((targetDB, c) => c.copy(targetDB = targetDB))
          ),
        // each command needs its own set of non-empty options
        checkConfig {
          // Cases are tried in order, so --help succeeds with no command at all; "export --db
          // sales" without --path falls through to the EXPORT failure.
          case c if c.help                                                        => success
          case c if c.command == ToolCommand.EXPORT && c.db != "" && c.path != "" => success
          case c if c.command == ToolCommand.IMPORT && c.db != "" && c.path != "" && c.targetDB != "" =>
            success
          case c if c.command == ToolCommand.EXPORT =>
            failure("Missing db or path for export")
          case c if c.command == ToolCommand.IMPORT =>
            failure("Missing db, target db or path for import")
          case _ => failure("Invalid command")
        }
      )
    }
  }

  def main(args: Array[String]): Unit = {
    OParser.parse(CmdArgs.argParser, args, CmdArgs()) match {
      case Some(cmdArgs) =>
        if (cmdArgs.help)
          println(OParser.usage(CmdArgs.argParser))
        else
          // Only EXPORT or IMPORT reach here, since checkConfig rejects NONE unless help is set,
          // and help is handled above.
          cmdArgs.command match {
            case ToolCommand.EXPORT => exportSchema(cmdArgs)
            case ToolCommand.IMPORT => importSchema(cmdArgs)
          }
      // None means parsing or checkConfig failed.
      case _ =>
        println(OParser.usage(CmdArgs.argParser))
    }
  }

  private def exportSchema(args: CmdArgs): Unit = {
    // getOrCreate returns an already active session if there is one.
    val spark = SparkSession
      .builder()
      .appName("DWH Offloading Data exporter")
      .enableHiveSupport()
      .getOrCreate()
    val exporter = new SchemaExporter(args.db)(spark)
    exporter.doExport(args.path)
  }

  private def importSchema(args: CmdArgs): Unit = {
    val spark = SparkSession
      .builder()
      .appName("DWH Offloading Data importer")
      .enableHiveSupport()
      .getOrCreate()
    val importer = new SchemaImporter(args.db, args.targetDB)(spark)
    importer.doImport(args.path)
  }
}
