#!/bin/bash
# Starts the Eclipse IDE with the plug-in on plain Equinox + the default java: the runtime bundles of pom.xml
# (the same set Tycho uses as target platform) from Maven Central, and the plug-in, built first if missing.
# Needs DISPLAY. Workspace: $WS (default target/ide-ws). Extra arguments go to Eclipse.
# The model endpoint comes from the user's settings, else ALVAZO_OLLAMA_ENDPOINT_URL (default: this machine).
set -eu
cd "$(dirname "$0")"
MVN=${MVN:-$PWD/mvnw}
export ALVAZO_OLLAMA_ENDPOINT_URL=${ALVAZO_OLLAMA_ENDPOINT_URL:-http://127.0.0.1:11434}
J=$(ls com.alvazo.agent/target/com.alvazo.agent-*.jar 2>/dev/null | head -1)
if [ -z "$J" ] || [ -n "$(find com.alvazo.agent -path '*/target' -prune -o -type f -newer "$J" -print -quit)" ]; then
  "$MVN" -B -q -pl com.alvazo.agent verify
fi
# The configuration area stays between starts: it remembers which version the Welcome page was shown for.
R=$PWD/target/ide; P=$R/plugins; rm -rf "$P" "$R/x" "$R/x.mf"; mkdir -p "$P" "$R/x" "$R/configuration"
"$MVN" -B -q -N org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$P"
cp com.alvazo.agent/target/com.alvazo.agent-*.jar "$P"
cd "$P"
# batik + xml-apis-ext are no OSGi bundles on Central (extra.target wraps them for Tycho); here merge them into the one
# bundle org.apache.batik.css (Require-Bundle of org.eclipse.e4.ui.css.core) that also exports org.w3c.css.sac 1.3.0
for j in batik-*.jar xmlgraphics-commons-*.jar xml-apis-ext-*.jar; do unzip -qo "$j" -x 'META-INF/*' -d ../x || :; rm "$j"; done
EXP=$(cd ../x && find . -name '*.class' | sed 's#^\./##; s#/[^/]*$##' | sort -u | tr / . | sed '/^org\.w3c\.css\.sac/s/$/;version="1.3.0"/' | paste -sd,)
for h in "Manifest-Version: 1.0" "Bundle-ManifestVersion: 2" "Bundle-SymbolicName: org.apache.batik.css" "Bundle-Version: 1.17.0" \
  "Export-Package: $EXP" "DynamicImport-Package: *"; do echo "$h" | fold -b -w 70 | sed '2,$s/^/ /'; done > ../x.mf
jar --create --file org.apache.batik.css.jar --manifest ../x.mf -C ../x .
# config.ini: every bundle (jars without Bundle-SymbolicName dropped), DS/event/runtime started
B=()
for j in *.jar; do
  bsn=$(unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case $bsn in
    ''|org.eclipse.osgi|org.eclipse.equinox.launcher) ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) B+=("$j@2:start") ;;
    org.eclipse.core.runtime) B+=("$j@start") ;;
    *) B+=("$j") ;;
  esac
done
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' "$(IFS=,; echo "${B[*]}")" > "$R/configuration/config.ini"
# through the Equinox launcher, which ends the JVM with the application's exit status (plain osgi.jar keeps it running)
exec java -Dosgi.framework=file:"$P"/$(ls org.eclipse.osgi-*.jar) -jar org.eclipse.equinox.launcher-*.jar -configuration "$R/configuration" -data "${WS:-$R-ws}" -consoleLog -clean "$@"
