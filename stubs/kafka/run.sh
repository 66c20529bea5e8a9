#!/usr/bin/env bash
# Stand-in for the Kafka cluster the program sends to: starts a real Apache Kafka broker
# (org.apache.kafka:kafka_2.13 from Maven Central) in KRaft mode, one node, on localhost:9092,
# data under a temp folder. Runs in the foreground; stop it with Ctrl-C.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${KAFKA_DATA:-${TMPDIR:-/tmp}/f3-kafka}
mkdir -p "$data"
mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/classpath.txt"
cp=$(cat "$data/classpath.txt")
cat > "$data/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$data/logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
num.partitions=1
PROPS
if [ ! -f "$data/logs/meta.properties" ]; then
  java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
    -c "$data/server.properties"
fi
exec java -cp "$cp" kafka.Kafka "$data/server.properties"
