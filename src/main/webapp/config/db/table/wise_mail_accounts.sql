create table wise_mail_accounts
(
id numeric(18,0) not null,
userid int null,
name varchar(255) null,
accounts varchar(255) null,
email varchar(255) null,
pwd varchar(255) null,
pop3 varchar(255) null,
smtp varchar(255) null,
state int null,
no int null,
primary key (id)
)
