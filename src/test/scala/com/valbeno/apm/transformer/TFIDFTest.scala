package com.valbeno.apm.transformer

import org.apache.spark.SparkException
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.math.{log10, pow}

object TFIDFTest {
  var spark: SparkSession = _

  @BeforeClass def startSpark(): Unit =
    spark = SparkSession.builder().master("local[2]").config("spark.ui.enabled", "false").getOrCreate()

  @AfterClass def stopSpark(): Unit = spark.stop()
}

class TFIDFTest {
  private val spark = TFIDFTest.spark
  import spark.implicits._

  private def assertValues(expected: Seq[Double], actual: Seq[Double]): Unit = {
    assertEquals(expected.length, actual.length)
    expected.zip(actual).foreach { case (e, a) => assertEquals(e, a, 1e-12) }
  }

  @Test def tfidfScalaRun(): Unit = {
    // windowSize 2, slv 1: ratio 2; timeStep 1 s, so ts 0..999 is slice 1 and ts 1000 slice 2.
    // a (k 1): buckets 1,1,1 | 1 -> counts 3 and 1; b (k 0.5): buckets 1,1,3 | 1 -> 2 and 1, and 3 once.
    val df = Seq((1.0, 0L, 2.0), (1.2, 300L, 2.5), (1.9, 600L, 7.0), (1.0, 1000L, 2.0)).toDF("a", "timestamp", "b")
    val out = new TFIDFScala(2, 1, 0L, 1, Array(1.0, 0.5)).run(df)
    assertEquals(Seq("timestamp", "a", "b"), out.columns.toSeq)

    // Slice 1 covers window 1 and slice 2 windows 1,2 (window 0 would start before startTime); cnt 2.
    // a: bucket 1 counts 4 and 1; b: bucket 1 counts 3 and 1, bucket 3 once (idf log10(2/2) = 0).
    // Bucket 1 is in 2 windows: weights log10(c+1)*log10(2/3), each half their difference off.
    val l = log10(2.0 / 3)
    val da = pow(log10(2.5) * l / 2, 2)
    val db = pow(log10(2) * l / 2, 2)
    val rows = out.collect().sortBy(_.getLong(0))
    assertEquals(Seq(0L, 1000L), rows.map(_.getLong(0)).toSeq)
    assertValues(Seq(da, db, da, db), rows.flatMap(r => Seq(r.getDouble(1), r.getDouble(2))))
  }

  @Test def tfidfSingleRun(): Unit = {
    // windowSize 3, slv 1: ratio 3. Starts are clipped to slice 1, so slices 1 (ts 0), 2 (two rows)
    // and 3 cover window 1, slices 2 and 3 window 2, slice 3 window 3: bucket 1 counts 4,3,1.
    val df = Seq((1.0, 0L), (1.0, 1000L), (1.2, 1500L), (1.0, 2000L)).toDF("v", "timestamp")
    val out = new TFIDFSingle(3, 1, 0L, 1, 1.0).run(df)
    assertEquals(Seq("timestamp", "v"), out.columns.toSeq)

    // 3 windows: weight log10(c+1)*log10(1e9/4); average over log10(5),log10(4),log10(2).
    def sq(c: Int) = pow((log10(c) - log10(40) / 3) * log10(2.5e8), 2)
    val rows = out.collect().sortBy(_.getLong(0))
    assertEquals(Seq(1L, 2L, 3L), rows.map(_.getLong(0)).toSeq)
    assertValues(Seq(sq(5), sq(4), sq(2)), rows.map(_.getDouble(1)).toSeq)
  }

  @Test def sliceNumberingAndBuckets(): Unit = {
    // ts 125000, timeStep 10, slv 6 is slice 3
    assertEquals(List(List(3.0, 0.0, 37.0, 1.0)), new TFIDFScala(60, 6, 0L, 10, Array(10.0)).flat1((125000L, Array(37.0))))
    // timeStep 60, slv 2 is slice 2; 59.3 with k 0.5 is bucket 29.
    assertEquals((2L, 29.0, 1), new TFIDFSingle(10, 2, 0L, 60, 0.5).flat1((125000L, 59.3)))
    // each value column has its own k: 3.7 is bucket 3 with k 1 and 37 with k 10
    val scala = new TFIDFScala(2, 1, 0L, 1, Array(1.0, 10.0))
    assertEquals(Seq(3.0, 37.0), Seq(scala.division(3.7, 0), scala.division(3.7, 1)))
  }

  @Test def dsSpreadsCountOverWindows(): Unit = {
    assertEquals(List(List(34085.0, 29.0, 1.0), List(34086.0, 29.0, 1.0), List(34087.0, 29.0, 1.0)),
      new TFIDFSingle(3, 1, 0L, 1, 1.0).ds((34085L, 34087L, 29.0, 1)))
    assertEquals(List(List(3L, 1, "1.0", 2), List(4L, 1, "1.0", 2)),
      new TFIDFScala(2, 1, 0L, 1, Array(1.0)).ds((3L, 4L, 1, "1.0", 2)))
  }

  @Test def rowValuesInColumnOrder(): Unit = {
    // index 3, timeStep 10, slv 6 is startTime + 120000
    val row = new TFIDFScala(60, 6, 1000L, 10, Array(1.0, 1.0, 1.0))
      .iteratableToRow((3L, Seq(((3L, 2), 0.3), ((3L, 0), 0.1), ((3L, 1), 0.2))))
    assertEquals(Row(121000L, 0.1, 0.2, 0.3), row)
  }

  @Test def noTimestampColumn(): Unit = {
    val df: DataFrame = Seq((0L, 1.0)).toDF("time", "v")
    for (run <- Seq(() => new TFIDFScala(2, 1, 0L, 1, Array(1.0)).run(df), () => new TFIDFSingle(2, 1, 0L, 1, 1.0).run(df))) {
      try { run(); fail("no timestamp column") }
      catch { case e: SparkException => assertTrue(e.getMessage, e.getMessage.contains("timestamp does not exist")) }
    }
  }
}
