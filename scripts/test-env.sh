#!/bin/bash
# Prepares this machine (Debian 12, run as root) for `mvn -B test`:
#  - installs the Debian packages whose programs the wrappers run at fixed paths;
#  - installs the stand-ins from stubs/ at their fixed paths;
#  - starts sshd on 127.0.0.1:22 accepting root's own key, with its host key known;
#  - starts chronyd serving this machine's clock on 127.0.0.1:123 (it never sets the clock);
#  - creates the user osworks-test for the Runas test.
# Safe to re-run: each step is skipped when already done.
set -euo pipefail
cd "$(dirname "$0")/.."

PACKAGES="rsync uuid-runtime openssh-client openssh-server chrony ntpsec-ntpdig procps iproute2 net-tools"
TEST_USER=osworks-test
STATE=/var/lib/osworks-test

# True when something accepts TCP connections on 127.0.0.1:$1.
port_open() { timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$1" 2>/dev/null; }

# --- Debian packages -------------------------------------------------------
missing=""
for p in $PACKAGES; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q " installed" || missing="$missing $p"
done
if [ -n "$missing" ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt="apt-get -y -q -o DPkg::Lock::Timeout=600"
    # Keep the packages' own services (sshd on all addresses, chronyd with internet pools) from
    # starting on install; ours are started below.
    if [ ! -e /usr/sbin/policy-rc.d ]; then
        printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
        chmod 755 /usr/sbin/policy-rc.d
        trap 'rm -f /usr/sbin/policy-rc.d' EXIT
    fi
    # The package lists are refreshed only when installing from the present ones fails.
    $apt install --no-install-recommends $missing \
        || { $apt update && $apt install --no-install-recommends $missing; }
fi

# --- stand-ins at their fixed paths ------------------------------------------
install -D -m 755 stubs/runas /opt/osworks/bin/runas
install -m 755 stubs/rdist /usr/bin/rdist
install -m 755 stubs/ntpdate /usr/sbin/ntpdate

# --- test user for Runas -----------------------------------------------------
id -u "$TEST_USER" >/dev/null 2>&1 \
    || useradd --system --no-create-home --shell /usr/sbin/nologin "$TEST_USER"

mkdir -p "$STATE"

# --- sshd on loopback port 22, root's own key authorised ---------------------
mkdir -p -m 700 /root/.ssh
if [ ! -e /root/.ssh/id_rsa ] && [ ! -e /root/.ssh/id_ed25519 ]; then
    ssh-keygen -q -t ed25519 -N '' -f /root/.ssh/id_ed25519
fi
touch /root/.ssh/authorized_keys /root/.ssh/known_hosts
chmod 600 /root/.ssh/authorized_keys
for pub in /root/.ssh/id_rsa.pub /root/.ssh/id_ed25519.pub; do
    if [ -e "$pub" ] && ! grep -qxF "$(cat "$pub")" /root/.ssh/authorized_keys; then
        cat "$pub" >> /root/.ssh/authorized_keys
    fi
done
ssh-keygen -A >/dev/null
known=1
for k in /etc/ssh/ssh_host_*_key.pub; do
    grep -qxF "localhost,127.0.0.1 $(cut -d' ' -f1,2 "$k")" /root/.ssh/known_hosts || known=0
done
if [ $known = 0 ]; then
    ssh-keygen -R localhost >/dev/null 2>&1 || true
    ssh-keygen -R 127.0.0.1 >/dev/null 2>&1 || true
    for k in /etc/ssh/ssh_host_*_key.pub; do
        echo "localhost,127.0.0.1 $(cut -d' ' -f1,2 "$k")" >> /root/.ssh/known_hosts
    done
fi
if ! port_open 22; then
    mkdir -p -m 755 /run/sshd
    /usr/sbin/sshd -E "$STATE/sshd.log" -o ListenAddress=127.0.0.1:22 \
        -o PermitRootLogin=prohibit-password -o PubkeyAuthentication=yes \
        -o PasswordAuthentication=no </dev/null >/dev/null 2>&1
    for _ in $(seq 50); do port_open 22 && break; sleep 0.2; done
fi
timeout 20 ssh -o BatchMode=yes root@localhost true </dev/null \
    || { echo "test-env: ssh root@localhost fails (see $STATE/sshd.log)" >&2; exit 1; }

# --- chronyd serving the local clock on 127.0.0.1:123, never setting it -----
cat > "$STATE/chrony.conf" <<EOF
# For the tests only: no sources, this machine's clock served at stratum 10 to 127.0.0.1.
# Started with -x, so chronyd never changes the system clock.
local stratum 10
allow 127.0.0.1
bindaddress 127.0.0.1
port 123
cmdport 0
pidfile $STATE/chronyd.pid
EOF
if [ -z "$(ss -Hlun 'sport = :123')" ]; then
    # chronyd, running as _chrony, cannot remove its pid file; a stale one would stop it
    rm -f "$STATE/chronyd.pid"
    chronyd -x -f "$STATE/chrony.conf" -l "$STATE/chronyd.log" </dev/null >/dev/null 2>&1
fi
for _ in $(seq 30); do
    ntpdig -t 1 127.0.0.1 >/dev/null 2>&1 && break
    sleep 0.5
done
ntpdig -t 2 127.0.0.1 >/dev/null 2>&1 \
    || { echo "test-env: chronyd does not answer on 127.0.0.1:123 (see $STATE/chronyd.log)" >&2; exit 1; }
echo "test-env: ready"
