#!/usr/bin/env bash
# Starts the Eclipse IDE (4.34, assembled from Maven Central by `mvn package` in target/eclipse/plugins)
# with this plug-in, on the current display or under Xvfb where there is none.
#   ./eclipse.sh [workspace]   builds, then starts the workbench on workspace (default ~/jess-workspace)
#   ./eclipse.sh test          runs the tests inside it (mvn -B verify calls it so); exits 1 on a failure
set -e -o pipefail
cd "$(dirname "$0")"
mode=${1:-$HOME/jess-workspace}
[ "$mode" = test ] || mvn -B -q package -DskipTests
E=$PWD/target/eclipse P=$PWD/target/eclipse/plugins

# The plain jars become the bundles that the Eclipse bundles require.
wrap() { # artifact symbolic-name
  for f in "$P/$1"-[0-9]*.jar; do
    [ -f "$f" ] || continue
    v=$(basename "$f" .jar); v=${v#$1-}
    if [ ! -f "$P/$2_$v.jar" ]; then
      printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' \
        "$2" "$v" "$v" > "$E/wrap.bnd"
      java -jar "$E/bnd.jar" wrap -p "$E/wrap.bnd" -o "$P/$2_$v.jar" "$f"
    fi
    rm "$f"
  done
}
wrap batik-css org.apache.batik.css; wrap batik-util org.apache.batik.util
wrap batik-constants org.apache.batik.constants; wrap batik-i18n org.apache.batik.i18n
wrap xmlgraphics-commons org.apache.xmlgraphics; wrap xml-apis-ext org.w3c.css.sac
wrap commons-logging org.apache.commons.logging; wrap commons-jxpath org.apache.commons.jxpath
wrap commonmark org.commonmark; wrap commonmark-ext-gfm-tables org.commonmark-gfm-tables
wrap junit org.junit; wrap hamcrest-core org.hamcrest.core

jars=("$P"/*.jar target/gov.zenvirio.jess.debug-1.0.0.jar)
if [ "$mode" = test ]; then
  jars+=(target/gov.zenvirio.jess.debug-1.0.0-tests.jar)
  app=gov.zenvirio.jess.debug.tests ws=$PWD/target/test-workspace
  rm -rf "$ws"
else
  app=org.eclipse.ui.ide.workbench ws=$mode
fi
cfg=$E/configuration-${app##*.}
mkdir -p "$cfg"
bundles=
for f in "${jars[@]}"; do
  case $(basename "$f") in
    org.eclipse.osgi-[0-9]*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@4:start ;;
    *) start= ;;
  esac
  bundles+="reference:file:$(realpath "$f")$start,"
done
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "${bundles%,}" > "$cfg/config.ini"

# The launcher, unlike the framework's own main, ends the process once the workbench is closed.
run=(java -Xmx2g -Dosgi.framework="file:$P/org.eclipse.osgi-3.22.0.jar" -jar "$P"/org.eclipse.equinox.launcher-1.6.900.jar
  -configuration "$cfg" -data "$ws" -clean -application "$app" -consoleLog -nosplash)
[ -n "$DISPLAY" ] || run=(xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}")
if [ "$mode" != test ]; then
  exec "${run[@]}"
fi
"${run[@]}" 2>&1 | tee target/eclipse-tests.log
grep -qE '^[0-9]+ passed, 0 failed$' target/eclipse-tests.log
