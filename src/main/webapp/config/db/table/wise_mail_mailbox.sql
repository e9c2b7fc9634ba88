create table wise_mail_mailbox
(
id numeric(18,0) not null,
accountsid int null,
name varchar(255) null,
displayorder int null,
primary key (id)
)
