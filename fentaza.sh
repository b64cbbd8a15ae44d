#!/usr/bin/env bash
# Self-update of the agent, run by it as `bash /usr/local/fentaza/fentaza.sh update`.
cd /usr/local/fentaza || exit 1
PKG=${FENTAZA_PKG:-https://pkg.example/dn}
case "$1" in
    update)
        # Whole or not at all: the new jar takes the old one's name only once it is all here.
        curl -fsS -o fentaza.jar.new "$PKG/fentaza.jar" && mv fentaza.jar.new fentaza.jar || { rm -f fentaza.jar.new; exit 1; }
        if [ -f /tmp/fentaza.pid ]; then
            kill "$(cat /tmp/fentaza.pid)" || rm -f /tmp/fentaza.pid
            while [ -f /tmp/fentaza.pid ]; do sleep 0.2; done
            setsid nohup java -jar fentaza.jar >>/var/log/fentaza/current.log 2>&1 </dev/null &
        fi
        ;;
esac
