create table oa_sms
(
id numeric(18,0) not null,
userid int null,
sender varchar(255) null,
receiver varchar(255) null,
rq varchar(20) null,
content text null,
summary varchar(255) null,
comment varchar(1000) null,
type_ int null,
success int null,
primary key (id)
)
