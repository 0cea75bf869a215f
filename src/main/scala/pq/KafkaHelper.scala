/*
 * Sends one JSON status message per call to the Kafka topic "FileParser". Each call builds its own
 * producer from the given host and port and closes it in a finally block. Timer brackets the send
 * with the same label.
 */
package pq

import java.util.Properties
import kafka.producer.{KeyedMessage, Producer, ProducerConfig}
import garnevan.Timer

object KafkaHelper {
  def publishKafkaMessage(messageId_IN : String, kafkaUrl_IN : String, kafkaPort_IN : String, result : String): Unit = {
    Timer.startTimer(s"$kafkaUrl_IN, $kafkaPort_IN, $messageId_IN, $result")

    val topic = "FileParser"
    val props = new Properties()
    props.put("metadata.broker.list", kafkaUrl_IN + ":" + kafkaPort_IN)
    props.put("serializer.class", "kafka.serializer.StringEncoder")
    val config = new ProducerConfig(props)
    val producer = new Producer[String,String](config)
    // No key is given, only topic and payload; messageId "m1" with result "ok" sends
    // {"messageId":"m1","result":"ok"}.
    val data = new KeyedMessage[String,String](topic,  s"""{"messageId":"$messageId_IN","result":"$result"}""")
    try {
      producer.send(data)
    } finally {
      producer.close()
    }

    Timer.endTimer(s"$kafkaUrl_IN, $kafkaPort_IN, $messageId_IN, $result")
  }
}
