create table addressbook
(
id int identity not null,
user_id int null,
name varchar(255) null,
firstchar varchar(10) null,
email varchar(255) null,
tel varchar(255) null,
im varchar(255) null,
type_ varchar(50) null,
black int null,
recent datetime null,
frequence int null,
primary key (id)
)
