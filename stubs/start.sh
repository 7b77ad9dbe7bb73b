#!/usr/bin/env bash
# Starts the stand-ins (the database first) and then the program, all on 127.0.0.1.
# Usage: bash stubs/start.sh   (stop with Ctrl-C; the stand-ins stop with it)
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(grep '^mongo.port=' src/main/resources/settings.properties | cut -d= -f2)
mvn -B -q -f stubs/servers/pom.xml package
mvn -B -q -DskipTests package
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.MongoStandIn "$port" &
standins=$!
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.BedrockStandIn "$(grep '^bedrock.endpoint=' src/main/resources/settings.properties | sed 's/.*://')" &
standins="$standins $!"
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.LangfuseStandIn 8902 &
standins="$standins $!"
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.GoogleStandIn "$(grep '^google.token.url=' src/main/resources/settings.properties | sed 's/.*:\([0-9]*\)\/.*/\1/')" &
standins="$standins $!"
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.StripeStandIn "$(grep '^stripe.apiBase=' src/main/resources/settings.properties | sed 's/.*://')" &
standins="$standins $!"
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.SmtpStandIn 2525 &
standins="$standins $!"
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.JiraStandIn 8090 &
standins="$standins $!"
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.AzureDevOpsStandIn "$(grep '^azure.vssps.url=' src/main/resources/settings.properties | sed 's/.*://')" demo &
standins="$standins $!"
java -cp "stubs/servers/target/safe-stand-ins-1.0.0.jar:stubs/servers/target/lib/*" stubs.PusherStandIn "$(grep '^pusher.host=' src/main/resources/settings.properties | sed 's/.*://')" &
standins="$standins $!"
trap 'kill $standins' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.5; done
java -jar target/safe-1.0.0.jar
