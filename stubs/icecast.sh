#!/usr/bin/env bash
# The radio stations: Debian's icecast2 on loopback, fed by ezstream with a 128 kbps MP3 tone
# made here by sox and lame. One mount, /radio.mp3, heard on each of the ports below, so that
# every station of the seed list has its own host:port.
#   stubs/icecast.sh start|stop   (work files in $ICECAST_DIR, default target/icecast)
set -eu
PORTS="18001 18002 18003 18004"
dir=${ICECAST_DIR:-$(cd "$(dirname "$0")/.." && pwd)/target/icecast}

stop() {
    for f in ezstream icecast; do
        [ -f "$dir/$f.pid" ] && kill "$(cat "$dir/$f.pid")" 2>/dev/null || true
        rm -f "$dir/$f.pid"
    done
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/${PORTS%% *}) 2>/dev/null || return 0
        sleep 0.1
    done
}

start() {
    stop
    mkdir -p "$dir/log"
    [ -f "$dir/tone.mp3" ] || {
        sox -n -r 44100 -c 2 "$dir/tone.wav" synth 20 sine 440
        lame --quiet --cbr -b 128 "$dir/tone.wav" "$dir/tone.mp3"
    }
    {
        echo "<icecast><limits><sources>2</sources></limits>"
        echo "<authentication><source-password>hackme</source-password><admin-password>hackme</admin-password></authentication>"
        echo "<hostname>127.0.0.1</hostname>"
        for p in $PORTS; do echo "<listen-socket><port>$p</port><bind-address>127.0.0.1</bind-address></listen-socket>"; done
        echo "<paths><basedir>/usr/share/icecast2</basedir><logdir>$dir/log</logdir><webroot>/usr/share/icecast2/web</webroot><adminroot>/usr/share/icecast2/admin</adminroot></paths>"
        echo "<logging><loglevel>2</loglevel></logging>"
        if [ "$(id -u)" = 0 ]; then
            chown -R icecast2 "$dir/log"
            echo "<security><changeowner><user>icecast2</user><group>icecast</group></changeowner></security>"
        fi
        echo "</icecast>"
    } > "$dir/icecast.xml"
    cat > "$dir/ezstream.xml" <<XML
<ezstream>
  <servers><server><hostname>127.0.0.1</hostname><port>${PORTS%% *}</port><password>hackme</password></server></servers>
  <streams><stream><mountpoint>/radio.mp3</mountpoint><format>MP3</format>
    <stream_name>Test tone</stream_name><stream_bitrate>128</stream_bitrate></stream></streams>
  <intakes><intake><type>file</type><filename>$dir/tone.mp3</filename><stream_once>No</stream_once></intake></intakes>
</ezstream>
XML
    chmod 600 "$dir/ezstream.xml"
    icecast2 -c "$dir/icecast.xml" > "$dir/log/icecast.out" 2>&1 &
    echo $! > "$dir/icecast.pid"
    for i in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/${PORTS%% *}) 2>/dev/null && break
        sleep 0.1
    done
    ezstream -c "$dir/ezstream.xml" > "$dir/log/ezstream.out" 2>&1 &
    echo $! > "$dir/ezstream.pid"
    # wait until the mount is up
    for i in $(seq 50); do
        exec 3<>/dev/tcp/127.0.0.1/${PORTS%% *} && printf 'GET /radio.mp3 HTTP/1.0\r\n\r\n' >&3
        status=$(timeout 1 head -n 1 <&3 || true)
        exec 3<&-
        case "$status" in *" 200 "*) return 0;; esac
        sleep 0.2
    done
    echo "icecast mount did not come up, see $dir/log" >&2
    return 1
}

"$1"
