package com.lnsoft.apm.util

import org.apache.spark.sql.{SQLContext, SparkSession}

/**
  * 全局变量
  */
object GV {

  /**
    * The SQLContext of the running SparkSession, the one that made the caller's DataFrame.
    */
  def sqlContext: SQLContext = SparkSession.builder().getOrCreate().sqlContext
}
