#!/usr/bin/env bash
# STAND-IN sample payload for the device stand-in, not a product build: makes the base and
# customization tars that recoverytool.config names, and the previous pair for --goback, under
# OUT/resources/ (put OUT on the class path before the tool's jar). FILLER_MB adds that many
# megabytes of random filler to the root file system (a payload too large to send at once).
#   bash stubs/payload/make-payload.sh OUT [FILLER_MB]
set -euo pipefail
out=$1; filler=${2:-0}
work=$(mktemp -d)
mkdir -p "$out/resources"

# base VERSION BUILD NAME
base() {
  local dir=$work/$3
  mkdir -p "$dir/rootfs/etc" "$dir/rootfs/usr/lib/ipkg"
  cat > "$dir/installer.xml" <<XML
<installer name="Nova" target="castle" image="nova-image" ramdisk="nova-installer" version="$1" bootfile="uImage-castle">
  <DMSet token="NONE"/>
  <BatteryCheck token="LIION"/>
  <RootFilesystem min="400000000"/>
  <ModemUpdater qualcomm="modem-qualcomm-$1.bin"/>
</installer>
XML
  printf 'BUILDNAME=Nova-Castle\nBUILDNUMBER=%s\nPRODUCT_VERSION_STRING=Nova %s\n' "$2" "$1" > "$dir/rootfs/etc/palm-build-info"
  printf 'pmmodeminfo - 1.0.0-34 - modem information tool\n' > "$dir/rootfs/usr/lib/ipkg/status"
  if [ "$filler" -gt 0 ]; then head -c $((filler * 1024 * 1024)) /dev/urandom > "$dir/rootfs/filler.bin"; fi
  tar -C "$dir/rootfs" -czf "$dir/nova-image-castle.rootfs.tar.gz" .
  echo "installer ramdisk $1" > "$dir/nova-installer-castle.uImage"
  echo "kernel $1" > "$dir/uImage-castle"
  echo "modem firmware $1" > "$dir/modem-qualcomm-$1.bin"
  tar --format=ustar -C "$dir" -cf "$out/resources/$3" installer.xml nova-installer-castle.uImage \
      nova-image-castle.rootfs.tar.gz uImage-castle "modem-qualcomm-$1.bin"
}

# customization VERSION NAME
customization() {
  local dir=$work/$2
  mkdir -p "$dir"
  echo "<installer name=\"wr\" target=\"castle\" version=\"$1\"><DMSet token=\"NONE\"/></installer>" > "$dir/installer.xml"
  echo "wifi settings $1" > "$dir/wr-settings_$1_all.ipk"
  echo "retail apps $1" > "$dir/wr-apps_$1_all.ipk"
  tar --format=ustar -C "$dir" -cf "$out/resources/$2" installer.xml "wr-settings_$1_all.ipk" "wr-apps_$1_all.ipk"
}

base 1.0 0100 nova-base-castle.tar
customization 1.0 wr-castle.tar
base 0.9 0090 nova-prevbase-castle.tar
customization 0.9 wr-prev-castle.tar
rm -rf "$work"
echo "payload in $out/resources"
