/*
 * Unit checks of core rules without Kafka: metadata merging and its refusal of a clash, the
 * upstream error markers, a round trip through the local file data store, and the JSON round trip
 * of a flow message, each run synchronously on the global runtime.
 */
package pipes.core

import cats.effect.unsafe.implicits.global
import io.circe.Json
import io.circe.parser.decode
import io.circe.syntax.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import pipes.core.types.*

import java.nio.file.Files
import java.time.Instant

class CoreRulesTest:
  private val flowId = FlowId.generate()
  private val stepId = StepId("step")

  @Test def mergedMetadataAddsKeysAndRefusesAClash(): Unit =
    val event = FlowLogEvent.stepStarted(flowId, stepId, Json.Null).copy(metadata = Map("a" -> "1"))
    // Repeating a=1 with its own value is no clash, so only b is added.
    assertEquals(Right(Map("a" -> "1", "b" -> "2")), event.withMergedMetadata(Map("a" -> "1", "b" -> "2")).map(_.metadata))
    assertTrue(event.withMergedMetadata(Map("a" -> "2")).left.exists(_.contains("'a'")))

  @Test def errorMetadataMarksAnUpstreamError(): Unit =
    val meta = FlowMetadataKeys.errorMetadata("pipeline", "step", "TIMEOUT", "too slow")
    assertTrue(FlowMetadataKeys.isUpstreamError(meta ++ Map("other" -> "x")))
    assertEquals("pipeline", meta(FlowMetadataKeys.UpstreamErrorPipelineId))
    assertEquals("too slow", meta(FlowMetadataKeys.UpstreamErrorMessage))
    // Without the error code key a map is no upstream error, whatever else it holds.
    assertFalse(FlowMetadataKeys.isUpstreamError(Map("pipeline_id" -> "pipeline")))

  @Test def localFileDataStoreReadsBackWhatItWroteAndFailsOnAMissingFile(): Unit =
    val store = LocalFileDataStore(Files.createTempDirectory("store"))
    val ref = store.write(flowId, stepId, List("a", "b")).unsafeRunSync()
    assertEquals(List("a", "b"), store.read[List[String]](ref).unsafeRunSync())
    // A missing file surfaces as a failed IO, which attempt turns into Left.
    assertTrue(store.read[String](DataRef.LocalPath("/nonexistent/x.json")).attempt.unsafeRunSync().isLeft)

  @Test def flowMessageReadsBackFromItsJson(): Unit =
    val message = FlowMessage(flowId, stepId, Instant.now(), DataRef.LocalPath("/data/x.json"), Map("k" -> "v"))
    val json = message.asJson.noSpaces
    assertTrue(json.contains("\"data_ref\""))
    assertEquals(Right(message), decode[FlowMessage](json))
