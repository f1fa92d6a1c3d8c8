#!/usr/bin/env bash
# Installs OpenLDAP (slapd) from Debian's packages when missing, starts it on localhost:389 with the
# base dc=pwfl,dc=local (admin cn=admin,dc=pwfl,dc=local, password PWFL_LDAP_PASSWORD, default pwfl)
# and loads scripts/ldap/users.ldif once: the server the LDAP import and LDAP logins use.
set -euo pipefail
LDAP_PASSWORD=${PWFL_LDAP_PASSWORD:-pwfl}
here=$(cd "$(dirname "$0")" && pwd)
if ! command -v slapd >/dev/null 2>&1 && [ ! -x /usr/sbin/slapd ]; then
    apt-get update -qq
    debconf-set-selections <<SEL
slapd slapd/no_configuration boolean false
slapd slapd/domain string pwfl.local
slapd shared/organization string pwfl
slapd slapd/password1 password $LDAP_PASSWORD
slapd slapd/password2 password $LDAP_PASSWORD
slapd slapd/purge_database boolean true
slapd slapd/move_old_database boolean true
SEL
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq slapd ldap-utils >/dev/null
fi
if ! ldapsearch -x -H ldap://localhost:389 -b dc=pwfl,dc=local -s base >/dev/null 2>&1; then
    /usr/sbin/slapd -h "ldap://127.0.0.1:389/" -u openldap -g openldap -F /etc/ldap/slapd.d
    for _ in $(seq 1 30); do
        ldapsearch -x -H ldap://localhost:389 -b dc=pwfl,dc=local -s base >/dev/null 2>&1 && break
        sleep 1
    done
fi
if ! ldapsearch -x -H ldap://localhost:389 -b ou=users,dc=pwfl,dc=local -s base >/dev/null 2>&1; then
    ldapadd -x -H ldap://localhost:389 -D cn=admin,dc=pwfl,dc=local -w "$LDAP_PASSWORD" -f "$here/ldap/users.ldif" >/dev/null
fi
echo "LDAP on localhost:389, base dc=pwfl,dc=local, bind cn=admin,dc=pwfl,dc=local"
