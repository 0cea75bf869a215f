/*
 * Creates and stops a SparkContext with timing around each step, and repartitions an RDD of rows
 * into chunks of bounded size so that the rows of one partition can be pulled out at a time. Each
 * Timer start and end pair uses the same label.
 */
package pq

import garnevan.Timer
import org.apache.spark.SparkContext
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

object SparkHelper {
  private val partitionSizeDefault = 500000
  
  def getSparkContext(name: String = "PQ_FILE_PARSER", logLevel: String = "ERROR", scope: String = "yarn-cluster") : SparkContext = {
    Timer.startTimer("Create spark context")
		// Set before SparkConf is built, since SparkConf picks up spark.* system properties when
		// it is constructed.
		System.setProperty("spark.master", scope)
	  val sparkConf = new SparkConf()
	  sparkConf.setAppName(name)
	  val sparkContext = new SparkContext(sparkConf)
	  sparkContext.setLogLevel(logLevel)
	  Timer.endTimer("Create spark context", name)
	  sparkContext
  }
  
  def stopSparkContext(sparkContext: SparkContext): Unit = {
    Timer.startTimer("Stop spark context")
    sparkContext.stop
    Timer.endTimer("Stop spark context")
  }
  
  
  //Partition rdd by recordNumber
	def partitionRdd(rdd: RDD[Row], recordNumber: Long, partitionSize: Int = partitionSizeDefault): RDD[Row] = {
	 
	  var rddPartitioned: RDD[Row] = null
	  // Example: 1,200,000 records at 500,000 per partition gives ceil(2.4) = 3 partitions. At or
	  // below the size, the RDD is returned as is, with no shuffle.
	  if (recordNumber > partitionSize){
  	  val partitionNumber = Math.ceil(recordNumber.toDouble/partitionSize).toInt
  	  Timer.startTimer("repartition: " + partitionNumber)
  	  rddPartitioned = rdd.repartition(partitionNumber)
  	  Timer.endTimer("repartition: " + partitionNumber)
  	  
	  }else{
	    rddPartitioned = rdd;
	  }
	  
	  rddPartitioned
  }
  
  // Get data for particular partition
  def getRddForPartition(rddPartitioned: RDD[Row], expectPartitionId: Int): RDD[Row] = {
    rddPartitioned.mapPartitionsWithIndex((index, value) => {
        if (value != null)
        {
          // Other partitions yield nothing, so an id outside the partition range gives an empty
          // RDD.
          if (index == expectPartitionId) value else Iterator()
  
        }else {
          println(s"Other partition case")
          Iterator()
        }
        
      })
  }
  
}
