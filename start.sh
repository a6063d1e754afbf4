#!/usr/bin/env bash
# Builds the plug-in, installs it into ActiveMQ 5.15.16 under target/, starts S3Proxy (the stand-in for
# AWS S3, settings in stubs/s3proxy.conf) on 127.0.0.1:9090 and runs the broker on 127.0.0.1:61616.
set -euo pipefail
cd "$(dirname "$0")"
dep=org.apache.maven.plugins:maven-dependency-plugin:3.6.1
amq=target/apache-activemq-5.15.16
mvn -B -q package -DskipTests
mvn -B -q $dep:copy-dependencies -DincludeScope=runtime -DexcludeGroupIds=org.slf4j -DoutputDirectory=target/lib
[ -d $amq ] || mvn -B -q $dep:unpack -Dartifact=org.apache.activemq:apache-activemq:5.15.16:tar.gz:bin -DoutputDirectory=target
mvn -B -q $dep:copy -Dartifact=org.gaul:s3proxy:3.0.0:jar:jar-with-dependencies -DoutputDirectory=target/s3proxy-jar
cp target/activemq-selectoraware-*.jar target/lib/*.jar $amq/lib/
mkdir -p target/s3proxy/selector-cache
java -jar target/s3proxy-jar/s3proxy-3.0.0-jar-with-dependencies.jar --properties stubs/s3proxy.conf &
trap 'kill $!' EXIT
until (echo > /dev/tcp/127.0.0.1/9090) 2>/dev/null; do kill -0 $!; sleep 1; done
export AWS_ACCESS_KEY_ID=local-identity AWS_SECRET_ACCESS_KEY=local-credential AWS_REGION=us-east-1
$amq/bin/activemq console xbean:file:$PWD/conf/activemq.xml
