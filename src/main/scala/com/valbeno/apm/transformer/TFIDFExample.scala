package com.valbeno.apm.transformer

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col

/**
  * Example: TFIDFExample <csv file> <windowSize> <slv> <startTime> <timeStep> <k1> [k2 ...]
  * The CSV has a header row, a `timestamp` column (Unix ms) and value columns.
  */
object TFIDFExample {

  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().appName("TFIDFExample")
      .master(sys.props.getOrElse("spark.master", "local[*]")).getOrCreate()
    try {
      val csv = spark.read.option("header", "true").csv(args(0))
      val df = csv.select(csv.columns.map(c => col(c).cast(if (c == "timestamp") "long" else "double")): _*)
      val (windowSize, slv, startTime, timeStep) = (args(1).toInt, args(2).toInt, args(3).toLong, args(4).toInt)
      val k = args.drop(5).map(_.toDouble)

      new TFIDFScala(windowSize, slv, startTime, timeStep, k).run(df).orderBy("timestamp").show()
      val firstValueColumn = df.columns.filter(_ != "timestamp").head
      new TFIDFSingle(windowSize, slv, startTime, timeStep, k(0)).run(df.select("timestamp", firstValueColumn))
    } finally {
      spark.stop()
    }
  }
}
