#!/usr/bin/env bash
# Starts the program on a fresh machine: PostgreSQL (scripts/setup-db.sh), a home directory whose
# config/db.properties points at it, the WAR (target/pwfl.war) and Tomcat 10.1 from Maven Central,
# serving on http://localhost:${PWFL_PORT:-8080}/pwfl. Runtime files stay under run/ (git-ignored);
# a second run reuses the database, the home directory and the Tomcat download of the first.
#   scripts/run.sh         build, deploy and run Tomcat in the foreground (Ctrl-C stops it)
#   scripts/run.sh start   the same, Tomcat in the background (log: run/tomcat/logs/catalina.out)
#   scripts/run.sh stop    stops a Tomcat started in the background
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
RUN=$ROOT/run
TOMCAT_VERSION=10.1.59
TOMCAT=$RUN/tomcat
PORT=${PWFL_PORT:-8080}
DB_NAME=${PWFL_DB_NAME:-pwfl}
DB_USER=${PWFL_DB_USER:-pwfl}
DB_PASSWORD=${PWFL_DB_PASSWORD:-pwfl}
# plusworkflow.home names the parent of the home directory; the program uses its "system" folder.
HOME_PARENT=$RUN/home

# Stand-ins of outside servers (README "Stand-ins"), each on a localhost port that a setting points at.
MAIL_PORT=${PWFL_MAIL_PORT:-2525}
LLM_PORT=${PWFL_LLM_PORT:-8089}
ELASTIC_PORT=${PWFL_ELASTIC_PORT:-9200}
GRAPH_PORT=${PWFL_GRAPH_PORT:-8090}
GDRIVE_PORT=${PWFL_GDRIVE_PORT:-8091}
AZURE_PORT=${PWFL_AZURE_PORT:-8092}
STAND_INS="mail-server llm-proxy elastic graph gdrive azure-openai"
stop_stand_ins() {
    for name in $STAND_INS; do
        [ -f "$RUN/$name.pid" ] && kill "$(cat "$RUN/$name.pid")" 2>/dev/null || true
        rm -f "$RUN/$name.pid"
    done
}
start_stand_in() {  # name main-class args...
    local name=$1; shift
    nohup java -cp "$RUN/stand-ins/classes:$RUN/stand-ins/lib/*:$RUN/stand-ins/provided/*" "$@" > "$RUN/$name.log" 2>&1 &
    echo $! > "$RUN/$name.pid"
}

if [ "${1:-}" = "stop" ]; then
    CATALINA_PID=$RUN/tomcat.pid "$TOMCAT/bin/catalina.sh" stop 30 -force
    stop_stand_ins
    exit 0
fi

bash scripts/setup-db.sh

# Home directory: on its first start the program merges config/db.properties.init into the
# built-in defaults (config-defaults/db.properties) and saves the result as config/db.properties.
mkdir -p "$HOME_PARENT/system/config" "$HOME_PARENT/system/data/repository"
if [ ! -f "$HOME_PARENT/system/config/db.properties" ]; then
    cat > "$HOME_PARENT/system/config/db.properties.init" <<EOF
connection.type=PostgreSQL
connection.host=localhost
connection.port=5432
connection.name=$DB_NAME
connection.username=$DB_USER
connection.password=$DB_PASSWORD
EOF
fi

mvn -B -q package -DskipTests

# SMTP of the program (system parameters DefaultMailMessageHandler.*, read from the Shark configuration while the
# database holds none): the mail server stand-in, which writes what it receives under run/mail/<recipient>/.
if ! grep -qs '^DefaultMailMessageHandler.SMTPPortNo=' "$HOME_PARENT/system/config/PlusWorkflow.conf"; then
    cat >> "$HOME_PARENT/system/config/PlusWorkflow.conf" <<EOF
DefaultMailMessageHandler.SMTPMailServer=localhost
DefaultMailMessageHandler.SMTPPortNo=$MAIL_PORT
DefaultMailMessageHandler.Email=pwfl@localhost
EOF
fi
# Elasticsearch of the indexer (config/elastic.properties of the home directory, read when the program starts): the
# Elasticsearch stand-in, which keeps the documents in memory.
if [ ! -f "$HOME_PARENT/system/config/elastic.properties" ]; then
    printf 'enabled=true\nhostname=localhost\nport=%s\n' "$ELASTIC_PORT" > "$HOME_PARENT/system/config/elastic.properties"
fi
# The stand-ins run from a copy of the built classes and jars, so a later build leaves them alone.
stop_stand_ins
rm -rf "$RUN/stand-ins" && mkdir -p "$RUN" && cp -r target/pwfl/WEB-INF "$RUN/stand-ins"
# The Elasticsearch stand-in runs the update scripts on OpenSearch's Painless: the pom's provided jars, kept out of the WAR.
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DincludeScope=provided \
    -DoutputDirectory="$RUN/stand-ins/provided"
start_stand_in mail-server stub.mail.MailServerStandIn "$MAIL_PORT" "$RUN/mail"
start_stand_in llm-proxy stub.llm.LlmProxyStandIn "$LLM_PORT"
start_stand_in elastic stub.elastic.ElasticStandIn "$ELASTIC_PORT"
start_stand_in graph stub.graph.GraphStandIn "$GRAPH_PORT"
start_stand_in gdrive stub.gdrive.GoogleDriveStandIn "$GDRIVE_PORT"
start_stand_in azure-openai stub.azure.AzureOpenAiStandIn "$AZURE_PORT"

# Tomcat 10.1 from Maven Central (org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip), unpacked once.
if [ ! -x "$TOMCAT/bin/catalina.sh" ]; then
    mkdir -p "$RUN"
    zip=$RUN/tomcat-$TOMCAT_VERSION.zip
    if [ ! -f "$zip" ]; then
        curl -fsSL -o "$zip.part" "https://repo.maven.apache.org/maven2/org/apache/tomcat/tomcat/$TOMCAT_VERSION/tomcat-$TOMCAT_VERSION.zip"
        mv "$zip.part" "$zip"
    fi
    rm -rf "$RUN/apache-tomcat-$TOMCAT_VERSION"
    unzip -q "$zip" -d "$RUN"
    mv "$RUN/apache-tomcat-$TOMCAT_VERSION" "$TOMCAT"
    chmod +x "$TOMCAT"/bin/*.sh
    rm -rf "$TOMCAT"/webapps/*
fi
sed -i "s/port=\"[0-9]*\" protocol=\"HTTP\/1.1\"/port=\"$PORT\" protocol=\"HTTP\/1.1\"/" "$TOMCAT/conf/server.xml"

# Deploy: the exploded copy of an earlier WAR goes, so the new one is unpacked.
rm -rf "$TOMCAT/webapps/pwfl" "$TOMCAT/webapps/pwfl.war"
cp target/pwfl.war "$TOMCAT/webapps/pwfl.war"

# The default Plus Proxy application (the LLM proxy's address and key) points at the stand-in: set through the
# program's own service once the program answers (its key is encrypted with the home directory's key). So do the
# default Microsoft Graph (OneDrive) and Google Drive configurations (secrets encrypted with the same key).
(
    set +e  # each setting step on its own: one that fails leaves the others to run
    for i in $(seq 1 300); do
        curl -fs -o /dev/null "http://localhost:$PORT/pwfl/api/tomcat/parameters" && break
        sleep 2
    done
    JDBC="jdbc:postgresql://localhost:5432/$DB_NAME"
    setting() { java -Dplusworkflow.home="$HOME_PARENT" -cp "$RUN/stand-ins/classes:$RUN/stand-ins/lib/*:$TOMCAT/lib/servlet-api.jar" "$@"; }
    setting stub.llm.LlmProxyStandInSetting "http://localhost:$LLM_PORT" "$JDBC" "$DB_USER" "$DB_PASSWORD"
    setting stub.graph.GraphStandInSetting "$JDBC" "$DB_USER" "$DB_PASSWORD"
    setting stub.gdrive.GoogleDriveStandInSetting "http://localhost:$GDRIVE_PORT" "$JDBC" "$DB_USER" "$DB_PASSWORD"
) > "$RUN/stand-in-settings.log" 2>&1 &

export CATALINA_PID=$RUN/tomcat.pid
# A PID file left by a Tomcat that is gone (or only a zombie) would make catalina.sh refuse to start.
if [ -f "$CATALINA_PID" ]; then
    pid=$(cat "$CATALINA_PID")
    if ! grep -qs '^State:.*[RSD]' "/proc/$pid/status"; then
        rm -f "$CATALINA_PID"
    fi
fi
# The Microsoft (token, Graph), Google Drive and Azure OpenAI addresses point at their stand-ins.
export CATALINA_OPTS="${CATALINA_OPTS:-} -Dplusworkflow.home=$HOME_PARENT -Dplusworkflow.microsoft.login.url=http://localhost:$GRAPH_PORT -Dplusworkflow.microsoft.graph.url=http://localhost:$GRAPH_PORT/v1.0 -Dplusworkflow.google.drive.url=http://localhost:$GDRIVE_PORT/"
export AZURE_OPENAI_ENDPOINT=http://localhost:$AZURE_PORT
export AZURE_OPENAI_API_KEY=${AZURE_OPENAI_API_KEY:-azure-stand-in-key}
echo "Starting Tomcat $TOMCAT_VERSION on http://localhost:$PORT/pwfl (home: $HOME_PARENT/system)"
if [ "${1:-}" = "start" ]; then
    "$TOMCAT/bin/catalina.sh" start
else
    exec "$TOMCAT/bin/catalina.sh" run
fi
