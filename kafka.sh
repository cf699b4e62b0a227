#!/usr/bin/env bash
# Starts a single-node KRaft Kafka broker on localhost:9092 from the Kafka jars that Maven fetches
# for the tests; its data stays in target/kafka.
set -e
cd "$(dirname "$0")"
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/kafka.classpath
classpath=$(cat target/kafka.classpath)
mkdir -p target/kafka
cat > target/kafka/server.properties <<PROPERTIES
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$PWD/target/kafka/logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
PROPERTIES
[ -e target/kafka/logs/meta.properties ] ||
  java -cp "$classpath" kafka.tools.StorageTool format -c target/kafka/server.properties \
    -t "$(java -cp "$classpath" kafka.tools.StorageTool random-uuid)"
exec java -cp "$classpath" kafka.Kafka target/kafka/server.properties
